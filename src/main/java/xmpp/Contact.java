package xmpp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jid.Jid;
import ui.UIHelper;

/** A roster entry of an account, with its subscription, presences and profile data. */
public class Contact implements ListEntry, AccountOwner {
    /** Option bits, see getOption. */
    public static final int OPTION_TO = 0, OPTION_FROM = 1, OPTION_ASKING = 2, OPTION_IN_ROSTER = 3,
            OPTION_BLOCKED = 4, OPTION_HIDDEN = 5;

    /** When the contact was last online (millis) and from which resource. */
    public static class LastSeen {
        public long time;
        public String presence;
    }

    public final LastSeen lastSeen = new LastSeen();

    private final Account account;
    private final Jid jid;
    private String displayName, serverName;
    private int options;
    private int subscriptionStatus = -1;
    private final Set<String> fingerprints = new HashSet<>();
    private final ResourceChoices presences = new ResourceChoices();
    private final List<Group> groups = new ArrayList<>();
    private AvatarKey avatar;
    private String profilePhoto, facebookId, country, city, gender, label, filterCode,
            firebaseListKey, appVersion;
    private int pictureCount;

    public Contact(Account account, Jid jid) {
        this.account = account;
        this.jid = jid;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public Jid getJid() {
        return jid;
    }

    /** The last-seen resource when there is one, else the bare JID. */
    @Override
    public Jid getFullJid() {
        try {
            return lastSeen.presence == null ? jid
                    : Jid.fromParts(jid.getLocalpart(), jid.getDomainpart(), lastSeen.presence);
        } catch (eu.pelnemex.conversations.xmpp.jid.InvalidJidException e) {
            return jid;
        }
    }

    /** A contact is enabled (emphasized) unless it is blocked. */
    @Override
    public boolean isEnabled() {
        return !isBlocked();
    }

    /** The roster name, else the name the server gave, else the local part, else the whole JID. */
    @Override
    public String getDisplayName() {
        if (displayName != null || serverName != null) {
            return displayName != null ? displayName : serverName;
        }
        return jid.getLocalpart() != null ? jid.getLocalpart() : jid.toString();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public List<Group> getGroups() {
        return groups;
    }

    public boolean getOption(int option) {
        return (options & (1 << option)) != 0;
    }

    public void setOption(int option, boolean value) {
        options = value ? options | (1 << option) : options & ~(1 << option);
    }

    /** Subscribed when the contact has granted us its presence. */
    public boolean isSubscribed() {
        return getOption(OPTION_TO);
    }

    public boolean isFriend() {
        return getOption(OPTION_TO) && getOption(OPTION_FROM);
    }

    public boolean hasPendingRequest() {
        return getOption(OPTION_ASKING);
    }

    public boolean isInRoster() {
        return getOption(OPTION_IN_ROSTER);
    }

    public boolean isBlocked() {
        return getOption(OPTION_BLOCKED);
    }

    public boolean isHidden() {
        return getOption(OPTION_HIDDEN);
    }

    public boolean isSelf() {
        return jid.equals(account.getJid());
    }

    /** The friend-request status stored for the contact (for example 3 when requested). */
    public void setSubscriptionStatus(int status) {
        this.subscriptionStatus = status;
    }

    public boolean hasStatus(int status) {
        return subscriptionStatus == status;
    }

    /** Adds a key fingerprint; true only when it is new. A null fingerprint adds nothing. */
    public boolean addFingerprint(String fingerprint) {
        return fingerprint != null && fingerprints.add(fingerprint);
    }

    /** A null needle matches; otherwise the JID, the display name or a group must contain it. */
    public boolean matches(String needle) {
        if (needle == null) {
            return true;
        }
        final String lower = needle.toLowerCase(Locale.US);
        if (jid.toString().contains(lower) || getDisplayName().toLowerCase(Locale.US).contains(lower)) {
            return true;
        }
        for (Group group : groups) {
            if (group.getName().toLowerCase(Locale.US).contains(lower)) {
                return true;
            }
        }
        return false;
    }

    public ResourceChoices getPresences() {
        return presences;
    }

    @Override
    public int compareTo(ListEntry another) {
        return getDisplayName().compareToIgnoreCase(another.getDisplayName());
    }

    /** A stable colour for the contact, as #RRGGBB. */
    public String getColor() {
        return String.format("#%06X", UIHelper.getColorForName(jid.toString()) & 0xFFFFFF);
    }

    public AvatarKey getAvatar() {
        return avatar;
    }

    public void setAvatar(AvatarKey avatar) {
        this.avatar = avatar;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePictureUrl(String url) {
        this.profilePhoto = url;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /** The caption shown under the contact in a grid or list. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The location or nearby filter code the contact was found with; null outside nearby lists. */
    public String getFilterCode() {
        return filterCode;
    }

    public void setFilterCode(String filterCode) {
        this.filterCode = filterCode;
    }

    public String getFirebaseListKey() {
        return firebaseListKey;
    }

    public void setFirebaseListKey(String firebaseListKey) {
        this.firebaseListKey = firebaseListKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getPictureCount() {
        return pictureCount;
    }

    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }
}
