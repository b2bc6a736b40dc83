/*
 * Keeps one XMPP account's identity, option bits and connection state, and owns its roster,
 * bookmark list and fingerprint store. The JID is stored bare, so the username and hostname come
 * from its parts. getStatus combines the enabled option with the connection state. The discovered
 * server services are attached later through setServices.
 */
package xmpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import crypto.FingerprintStore;
import jid.Jid;

/** An XMPP account: its address, password, option bits, connection state, roster and bookmarks. */
public class Account {
    /**
     * A bit index, not a mask: isOptionSet tests 1 << 1, the value 2.
     */
    public static final int OPTION_ENABLED = 1;

    public enum State { DISABLED, OFFLINE, CONNECTING, ONLINE, UNAUTHORIZED, SERVER_NOT_FOUND }

    private final Jid jid;
    private final String password;
    private int options;
    private State status = State.OFFLINE;
    private String value;
    private AccountServices services;
    private final Roster roster = new Roster(this);
    /**
     * A copy-on-write list, so a loop such as the one in hasConference is not disturbed by
     * concurrent changes.
     */
    private final List<Conference> conferences = new CopyOnWriteArrayList<>();
    private final FingerprintStore fingerprintStore = new FingerprintStore();

    public Account(Jid jid, String password) {
        // Any resource is dropped here, so getJid always returns the bare form.
        this.jid = jid.toBareJid();
        this.password = password;
    }

    public Jid getJid() {
        return jid;
    }

    public String getUsername() {
        return jid.getLocalpart();
    }

    public String getHostname() {
        return jid.getDomainpart();
    }

    public String getPassword() {
        return password;
    }

    public boolean isOptionSet(int option) {
        // For example, with options 2 and option 1, 2 & (1 << 1) = 2, so the option is set.
        return (options & (1 << option)) != 0;
    }

    public void setOption(int option, boolean value) {
        options = value ? options | (1 << option) : options & ~(1 << option);
    }

    /** DISABLED whenever the enabled option is off, else the connection's state. */
    public State getStatus() {
        return isOptionSet(OPTION_ENABLED) ? status : State.DISABLED;
    }

    public void setStatus(State status) {
        this.status = status;
    }

    /** Sets the value stored on the server (see UploadRequest); true when it changed. */
    public boolean updateValue(String value) {
        // Objects.equals treats two nulls as equal, so setting null over null reports no change.
        boolean changed = !java.util.Objects.equals(this.value, value);
        this.value = value;
        return changed;
    }

    public Roster getRoster() {
        return roster;
    }

    public List<Conference> getConferences() {
        return conferences;
    }

    public boolean hasConference(Jid jid) {
        for (Conference conference : conferences) {
            final Jid conferenceJid = conference.getJid();
            // Conferences without a JID are skipped; both sides are compared bare, so resources
            // are ignored.
            if (conferenceJid != null && conferenceJid.toBareJid().equals(jid.toBareJid())) {
                return true;
            }
        }
        return false;
    }

    /** True when the roster holds the domain itself as an entry (a server-wide contact). */
    public boolean containsDomain(String domain) {
        for (Contact contact : roster.getContacts()) {
            if (contact.getJid().isDomainJid() && contact.getJid().getDomainpart().equals(domain)) {
                return true;
            }
        }
        return false;
    }

    public AccountServices getServices() {
        return services;
    }

    public void setServices(AccountServices services) {
        this.services = services;
    }

    public FingerprintStore getFingerprintStore() {
        return fingerprintStore;
    }
}
