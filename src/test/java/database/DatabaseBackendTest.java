/*
 * Runs DatabaseBackend's singleton against Robolectric's application. Contacts are saved with
 * friend status strings and looked up by JID or bare id. The roster hash tracks the roster rows,
 * and an account and its sessions are stored, found by bare JID and deleted.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jid.Jid;
import xmpp.Account;
import xmpp.Contact;
import xmpp.Session;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackendTest {

    private final DatabaseBackend db = DatabaseBackend.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void friendStatusesMatchByJidOrIdAndListRequests() throws Exception {
        // Saves a name, JID and status; Ann's JID carries the bare id 12 and Bea's the id 112.
        db.saveContact("Ann", "aw12@localhost", "1", null, null);
        db.saveContact("Bea", "aw112@localhost", "2", null, null);
        // aw7 has no saved row, yet setting its status to "0" adds one, making the three rows
        // counted at the end.
        db.updateFriendStatus(new Contact(null, Jid.fromString("aw7@localhost")), "0");
        // The bare id 12 finds Ann's row saved under aw12@localhost.
        assertTrue(db.hasContactWithStatus("12", "1"));
        assertFalse(db.hasContactWithStatus("2", "1"));
        // Bea's status "2" counts as blocked, while Ann's "1" does not.
        assertTrue(db.isBlocked("aw112@localhost"));
        assertFalse(db.isBlocked("12"));
        assertEquals("Ann", db.getContactName("12"));

        List<Contact> pending = db.getPendingFriendRequests();
        assertEquals(2, pending.size());
        assertEquals("Request received", pending.get(0).getGroups().get(0).getName());
        assertEquals("Request sent", pending.get(1).getGroups().get(0).getName());
        // getFriendRequests(true) returns all three rows, while the pending list holds only two,
        // each grouped by the direction of the request.
        assertEquals(3, db.getFriendRequests(true).size());

        // Saving the same JID again changes its status to "3", as the next check shows, so the
        // same row is updated.
        db.saveContact("Ann", "aw12@localhost", "3", null, null);
        assertTrue(db.hasContactWithStatus("aw12@localhost", "3"));
        db.removeContact("Ann");
        // After removal by name, the bare id 12 finds no contact.
        assertFalse(db.hasContact("12"));
    }

    @Test
    public void rosterHashFollowsRosterRows() {
        int empty = db.getRosterHash();
        db.addRosterEntry("Cid", "15", "0", null, null);
        int added = db.getRosterHash();
        assertNotEquals(empty, added);
        db.updateRosterFlag("15", "1");
        assertNotEquals(added, db.getRosterHash());
        db.deleteRosterEntry("15");
        // The hash depends only on the current rows, so deleting the one added entry brings back
        // the empty value.
        assertEquals(empty, db.getRosterHash());
    }

    @Test
    public void accountsAndSessionsRoundTrip() throws Exception {
        Account account = new Account(Jid.fromString("aw1@localhost"), "pw");
        // An enabled account makes shouldStartService true until the account is deleted.
        account.setOption(Account.OPTION_ENABLED, true);
        db.createAccount(account);
        assertTrue(db.shouldStartService());
        Account loaded = db.getAccounts().get(0);
        assertEquals("aw1@localhost", loaded.getJid().toString());
        assertTrue(loaded.isOptionSet(Account.OPTION_ENABLED));

        Session session = new Session(null, loaded, Jid.fromString("aw2@localhost/phone"), 0);
        session.setRejectsCalls(true);
        db.updateConversation(session);
        // The session was created for aw2@localhost/phone, and the lookup by the bare JID still
        // finds it, with its call-rejection flag kept.
        Session found = db.findSession(loaded, Jid.fromString("aw2@localhost"));
        assertEquals(session.getUuid(), found.getUuid());
        assertTrue(found.rejectsCalls());

        db.deleteAccount(loaded);
        assertFalse(db.shouldStartService());
    }
}
