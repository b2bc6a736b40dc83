/*
 * Shows a user's profile: name, location, photo, online status, a friend-request button and an
 * optional native ad. readExtras loads the extras in onCreate and onNewIntent, and bindProfile
 * fills the views once the service is bound, on each UI refresh and on each page turn. Paging
 * shares the static gridUsers and FirebaseGridActivity.pagePosition with the grid. openFromGrid
 * sets both, readExtras turns paging on only when the profile id matches the user at pagePosition,
 * and pageTo moves that index. Native ads pass through the static nativeAd: one is preloaded,
 * taken by the next profile screen and destroyed with it.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Locale;

import database.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import org.bradarex.apprtc.CallService;
import xmpp.Account;
import xmpp.Contact;
import xmpp.ListEntry;

/**
 * A user's profile: the own one (extra ownProfile) or another user's, from the extras profileName,
 * profileId (the XMPP local part), profileFbId, profileCountry, profileCity and profileLastSeen.
 * The online state comes from profilesinfo/&lt;local part&gt;/lg of the profile database (0 while
 * online, else the last-seen time). A profile opened from the users grid pages over the grid's
 * users: swipes on the photo and the previous/next buttons show the neighbours in place.
 */
public class MyProfileDetailsActivity extends XmppActivity {
    /** A native ad loaded ahead of time; shown once by the next profile screen. */
    public static NativeAd nativeAd;
    /** The grid list that openFromGrid opened a profile from; FirebaseGridActivity.pagePosition indexes it. */
    private static List<ListEntry> gridUsers;

    private boolean ownProfile;
    /**
     * True only when the shown profile is the grid user at pagePosition; pageTo does nothing
     * otherwise.
     */
    private boolean paging;
    private String profileName, profileId, profileFbId, profileCountry, profileCity;
    /**
     * Holds the last-seen time as milliseconds for DateUtils; 0 means unknown, and showStatus then
     * shows no text.
     */
    private long profileLastSeen;
    private Account account;
    /**
     * Taken from the grid when paging, otherwise built once from the extras in bindProfile; it
     * stays null for the own profile.
     */
    private Contact contact;
    /**
     * This screen owns the ad taken from nativeAd and destroys it in onDestroy.
     */
    private NativeAd shownAd;

    private ImageView photo, photoPreview;
    private TextView nameView, locationView, statusView;
    private Button addFriendButton;

    /**
     * Turns a touch sequence into a horizontal swipe (a fling of at least 100 px that is wider than
     * high) or a tap with no swipe.
     */
    public abstract class SwipeTouchListener implements View.OnTouchListener {
        private final GestureDetector detector;

        public SwipeTouchListener(Context context) {
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Accepting the down event is what lets the detector go on to receive the
                    // moves and up event that make a fling or a tap.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onNoSwipe();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The start event can be null when the detector did not see the down of this
                    // gesture; no swipe is reported then.
                    if (e1 == null) {
                        return false;
                    }
                    float dx = e2.getX() - e1.getX();
                    // A fling counts only if it moves at least 100 px horizontally and more across
                    // than down. For example, dx -150 with dy 40 is a left swipe, dx 80 is
                    // ignored, and dx 120 with dy 130 is ignored as mostly vertical.
                    if (Math.abs(dx) < 100 || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                        return false;
                    }
                    if (dx < 0) {
                        onSwipeLeft();
                    } else {
                        onSwipeRight();
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        public abstract void onSwipeLeft();

        public abstract void onSwipeRight();

        public abstract void onNoSwipe();
    }

    /**
     * Loads a native ad into nativeAd when consent allows ads and remote config names GOOGLE as the
     * native ads network.
     */
    public static void preloadNativeAd(Context context) {
        if (consentInfo == null || !consentInfo.canRequestAds()
                || !"GOOGLE".equals(XmppConnectionService.remoteConfig.getString("native_ads_network"))) {
            return;
        }
        // The ad lands in nativeAd only when loading succeeds. Until then showNativeAd finds null
        // and shows nothing.
        new AdLoader.Builder(context, "YOUR_ADMOB_NATIVE_AD_UNIT_ID")
                .forNativeAd(ad -> nativeAd = ad)
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * Opens the grid user at position, after the reward check that viewing profiles costs. The grid
     * keeps its live listeners while the profile covers it.
     */
    public static void openFromGrid(FirebaseGridActivity grid, int position) {
        // If the reward dialog is shown instead, no profile is opened and the grid state is left
        // untouched.
        if (grid.showRewardDialog(false)) {
            return;
        }
        // The list and index are set before the profile opens, so readExtras on the new screen
        // finds its id at pagePosition and turns paging on.
        gridUsers = grid.getUsersList();
        FirebaseGridActivity.pagePosition = position;
        grid.returnedFromBackground = false;
        grid.openProfileDetails((Contact) gridUsers.get(position));
    }

    /** A user's picture: the URL of the users list when there is one, else the avatar loader's. */
    public static void loadProfilePicture(XmppActivity activity, Contact contact, int size, ImageView view) {
        // Without a photo URL, the avatar loader draws the picture and the size is not forced
        // here.
        if (contact.getProfilePhoto() == null) {
            activity.getAvatarLoader().loadAvatar(contact, size, view);
            return;
        }
        // The view is sized to size×size in pixels before Glide loads into it. The first drawable
        // shows while the image loads and the second if loading fails.
        view.getLayoutParams().width = size;
        view.getLayoutParams().height = size;
        Glide.with(activity.getApplicationContext()).load(contact.getProfilePhoto())
                .placeholder(R.drawable.no_image_icon).error(R.drawable.placeholder).centerCrop().into(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_details);
        photo = findViewById(R.id.profile_photo);
        photoPreview = findViewById(R.id.profile_photo_preview);
        nameView = findViewById(R.id.profile_name);
        locationView = findViewById(R.id.profile_location);
        statusView = findViewById(R.id.profile_status);
        addFriendButton = findViewById(R.id.profile_add_friend);
        photo.setOnTouchListener(new ProfileGestureListener(this, this));
        photoPreview.setOnClickListener(v -> v.setVisibility(View.GONE));
        addFriendButton.setOnClickListener(v -> sendFriendRequest());
        findViewById(R.id.profile_likes).setOnClickListener(v -> openLikes());
        // Extras are read before the service is bound; the views are filled later in
        // onServiceBound.
        readExtras(getIntent());
        showNativeAd();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        // When the service is not bound yet, onServiceBound binds the new extras later.
        if (serviceBound) {
            bindProfile();
        }
    }

    private void readExtras(Intent intent) {
        ownProfile = intent.getBooleanExtra("ownProfile", false);
        profileName = intent.getStringExtra("profileName");
        profileId = intent.getStringExtra("profileId");
        profileFbId = intent.getStringExtra("profileFbId");
        profileCountry = intent.getStringExtra("profileCountry");
        profileCity = intent.getStringExtra("profileCity");
        String lastSeen = intent.getStringExtra("profileLastSeen");
        // The extra is a decimal string; a missing value gives 0, which shows no last-seen text.
        profileLastSeen = lastSeen != null ? Long.parseLong(lastSeen) : 0;
        int position = FirebaseGridActivity.pagePosition;
        // Paging needs another user's id, a grid list, an index inside it and a matching local
        // part. For example, a stale pagePosition left by an earlier grid visit, with a profile
        // opened from elsewhere, does not match, so paging stays off.
        paging = !ownProfile && profileId != null && gridUsers != null && position < gridUsers.size()
                && profileId.equals(gridUsers.get(position).getJid().getLocalpart());
        // When not paging, the contact is reset so bindProfile rebuilds it from the new extras.
        contact = paging ? (Contact) gridUsers.get(position) : null;
        findViewById(R.id.profile_paging).setVisibility(paging ? View.VISIBLE : View.GONE);
        // The referrer's profile is remembered, so that the next roster sync adds the referrer as a
        // friend.
        if (intent.getStringExtra("referrer") != null && profileId != null) {
            // The referrer's id, name and Facebook id are saved with apply, which writes in the
            // background.
            getPreferences().edit().putString("referrerJid", profileId).putString("referrerName", profileName)
                    .putString("referrerFbId", profileFbId).apply();
        }
    }

    @Override
    void onServiceBound() {
        bindProfile();
    }

    @Override
    protected void onUiRefresh() {
        bindProfile();
    }

    private void bindProfile() {
        List<Account> accounts = connectionService.getAccounts();
        // The first account in the list is treated as the user's own; with no accounts, the friend
        // button and the own avatar are not shown.
        account = accounts.isEmpty() ? null : accounts.get(0);
        if (ownProfile) {
            CallService calls = CallService.getDefaultInstance();
            profileName = calls.getUserName(this);
            profileCountry = calls.getUserCountryCode(this);
            // The own id is the call service's user id with a fixed prefix.
            profileId = "aw" + calls.getUserId(this);
        } else if (contact == null && account != null && profileId != null) {
            // The contact is built only while it is still null, so refreshes keep the same object.
            contact = contactFromExtras();
        }
        nameView.setText(profileName);
        StringBuilder location = new StringBuilder(profileCity != null ? profileCity : "");
        // The ZZ code is left out. For example, city Lyon and country FR give "Lyon, France" in an
        // English locale; with no city the text is just the country name.
        if (profileCountry != null && !profileCountry.equals("ZZ")) {
            location.append(location.length() > 0 ? ", " : "").append(new Locale("", profileCountry).getDisplayCountry());
        }
        locationView.setText(location);
        loadPhoto(photo, dpToPx(200));
        bindFriendButton();
        // The status from the extras shows at once and is replaced when the database answers.
        showStatus(false, profileLastSeen);
        if (!ownProfile && profileId != null) {
            // The id is captured so that a reply arriving after pageTo has moved to another user
            // is ignored, not shown under the wrong profile.
            final String shownId = profileId;
            FirebaseDatabase.getInstance(connectionService.getProfileDatabase()).getReference("profilesinfo")
                    .child(profileId).child("lg").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // The value is null when the lg node does not exist; the status from
                            // the extras then stays.
                            Long lastSeen = snapshot.getValue(Long.class);
                            if (lastSeen != null && shownId.equals(profileId)) {
                                showStatus(lastSeen == 0, lastSeen);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
        }
    }

    /** The account's contact for the profile, on the account's domain; null for an invalid id. */
    private Contact contactFromExtras() {
        Contact found;
        try {
            found = account.getRoster().getContact(Jid.fromString(profileId + "@" + account.getJid().getDomainpart()));
        } catch (InvalidJidException e) {
            return null;
        }
        // Non-null extras overwrite the roster contact's display name and Facebook id.
        if (profileName != null) {
            found.setDisplayName(profileName);
        }
        if (profileFbId != null && !profileFbId.isEmpty()) {
            found.setFacebookId(profileFbId);
        }
        return found;
    }

    private void showStatus(boolean online, long lastSeen) {
        if (online) {
            statusView.setText(R.string.profile_online);
        } else if (lastSeen > 0) {
            // The time is shown relative to now, such as "5 minutes ago".
            statusView.setText(getString(R.string.profile_last_seen, DateUtils.getRelativeTimeSpanString(lastSeen)));
        } else {
            statusView.setText(null);
        }
    }

    /** Offered for other users while the account is there; done once a request is stored. */
    private void bindFriendButton() {
        // Hidden for the own profile, for the account's own contact, and while no contact or
        // account is known.
        boolean offered = !ownProfile && contact != null && account != null && !contact.isSelf();
        addFriendButton.setVisibility(offered ? View.VISIBLE : View.GONE);
        if (offered) {
            // A stored entry for the bare JID counts as an already sent request, and the button is
            // then disabled.
            boolean sent = connectionService.databaseBackend.hasContact(contact.getJid().toBareJid().toString());
            addFriendButton.setEnabled(!sent);
            addFriendButton.setText(sent ? R.string.profile_request_sent : R.string.profile_add_friend);
        }
    }

    private void sendFriendRequest() {
        if (showRewardDialog(false)) {
            return;
        }
        // The friend status is stored before sending and before bindFriendButton, which reads the
        // database to switch the button to its sent state.
        DatabaseBackend.getInstance(getApplicationContext()).updateFriendStatus(contact, "0");
        connectionService.sendFriendRequest(contact.getDisplayName(), contact.getJid().toBareJid(), false);
        contact.setLabel("Sent");
        Toast.makeText(this, getString(R.string.profile_request_sent_to, contact.getDisplayName()), Toast.LENGTH_SHORT).show();
        bindFriendButton();
    }

    /** The users who liked this profile, in the grid. */
    private void openLikes() {
        Intent intent = new Intent(this, FirebaseGridActivity.class);
        // The grid is opened with the search path profileliked/<profile id>.
        intent.putExtra("searchType", "profileliked/" + profileId);
        intent.putExtra("profileName", profileName);
        startActivity(intent);
    }

    private boolean loadPhoto(ImageView view, int size) {
        // Returns whether a picture source exists, so showPhotoPreview opens only when a photo was
        // loaded.
        if (ownProfile && account != null) {
            getAvatarLoader().loadAccountAvatar(account, size, view);
            return true;
        } else if (!ownProfile && contact != null) {
            loadProfilePicture(this, contact, size, view);
            return true;
        }
        return false;
    }

    /** Next grid user. */
    public void onSwipeLeftProfile(View view) {
        pageTo(FirebaseGridActivity.pagePosition + 1);
    }

    /** Previous grid user. */
    public void onSwipeRightProfile(View view) {
        pageTo(FirebaseGridActivity.pagePosition - 1);
    }

    private void pageTo(int position) {
        // bindProfile needs the service, so paging also waits for the binding.
        if (!paging || !serviceBound) {
            return;
        }
        // At either end a toast is shown; for example, swiping right at position 0 asks for -1 and
        // nothing changes.
        if (position < 0 || position >= gridUsers.size()) {
            Toast.makeText(this, R.string.profile_no_more, Toast.LENGTH_SHORT).show();
            return;
        }
        if (showRewardDialog(false)) {
            return;
        }
        // The shared index is updated only after every check passes, so the grid and this screen
        // stay on the same user.
        FirebaseGridActivity.pagePosition = position;
        contact = (Contact) gridUsers.get(position);
        profileName = contact.getDisplayName();
        profileId = contact.getJid().getLocalpart();
        profileFbId = contact.getFacebookId();
        profileCountry = contact.getCountry();
        profileCity = contact.getCity();
        profileLastSeen = contact.lastSeen.time;
        bindProfile();
    }

    /** The photo at screen width over the profile; a tap closes it. */
    public void showPhotoPreview() {
        if (loadPhoto(photoPreview, getResources().getDisplayMetrics().widthPixels)) {
            photoPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open photo preview first, and leaves the screen only on the next press.
        if (photoPreview.getVisibility() == View.VISIBLE) {
            photoPreview.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /** Shows the preloaded native ad, which is then used up, and preloads the next one. */
    private void showNativeAd() {
        if (nativeAd == null) {
            return;
        }
        // The ad is taken and the static field cleared, so each preloaded ad is shown by one
        // screen only.
        shownAd = nativeAd;
        nativeAd = null;
        FrameLayout container = findViewById(R.id.profile_ad);
        // Inflated without attaching, so the views can be registered before addView places it.
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.profile_native_ad, container, false);
        adView.setHeadlineView(adView.findViewById(R.id.profile_ad_headline));
        adView.setBodyView(adView.findViewById(R.id.profile_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.profile_ad_action));
        ((TextView) adView.getHeadlineView()).setText(shownAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(shownAd.getBody());
        ((Button) adView.getCallToActionView()).setText(shownAd.getCallToAction());
        // The ad is attached after its views are registered and filled, so the view binds the ad
        // to those views.
        adView.setNativeAd(shownAd);
        container.addView(adView);
        preloadNativeAd(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // The shown ad is released with this screen; an unused nativeAd stays for the next one.
        if (shownAd != null) {
            shownAd.destroy();
        }
        super.onDestroy();
    }
}
