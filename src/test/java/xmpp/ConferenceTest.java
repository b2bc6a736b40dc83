/*
 * Tests a Conference built from a bookmark element or from a JID alone: which bookmark fields it
 * copies, the order in which its display name falls back, and how a search query matches it.
 */
package xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jid.Jid;
import xml.Element;

public class ConferenceTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Account.
     */
    private final Account account;

    public ConferenceTest() throws Exception {
        account = new Account(Jid.fromString("aw5@chat.example"), "pw");
    }

    /**
     * The second group element is empty, and the tests expect it to be left out of the groups.
     */
    private static Element bookmark() {
        Element b = new Element("conference").setAttribute("jid", "teaaw5@conference.chat.example")
                .setAttribute("name", "Tea Room").setAttribute("autojoin", "true");
        b.addChild("nick").setContent("me");
        b.addChild("password").setContent("pw2");
        b.addChild("group").setContent("Friends");
        b.addChild("group");
        return b;
    }

    @Test
    public void fromBookmarkCopiesEverything() throws Exception {
        Conference c = Conference.fromBookmark(bookmark(), account);
        assertEquals(Jid.fromString("teaaw5@conference.chat.example"), c.getJid());
        assertEquals("Tea Room", c.getRawName());
        assertTrue(c.isAutojoin());
        assertEquals("me", c.getNick());
        assertEquals("pw2", c.getPassword());
        // Only "Friends" is counted, because the empty group element is dropped.
        assertEquals(1, c.getGroups().size());
        assertEquals("Friends", c.getGroups().get(0).getName());
        assertEquals(account, c.getOwningAccount());
        Conference bare = new Conference(account, Jid.fromString("tea@conference.chat.example"));
        bare.setPassword("pw3");
        assertEquals("pw3", bare.getPassword());
    }

    @Test
    public void displayNameFallsBack() throws Exception {
        Conference c = new Conference(account, Jid.fromString("teaaw5@conference.chat.example"));
        // With no name set, the test expects "tea" for the local part "teaaw5" but "other" for
        // "other".
        assertEquals("tea", c.getDisplayName());
        assertEquals("other", new Conference(account, Jid.fromString("other@conference.chat.example")).getDisplayName());
        c.setAttribute("name", "Tea Room");
        assertEquals("Tea Room", c.getDisplayName());
        // Binding a session does not replace the bookmark name; the server-side room name set next
        // does, so that name comes first, then the bookmark name, then the one from the JID.
        Session session = new Session(null, account, c.getJid(), Session.MODE_MULTI);
        session.bindConference(c);
        assertEquals(session, c.getSession());
        assertEquals("Tea Room", c.getDisplayName());
        session.getMucOptions().setName("Server Name");
        assertEquals("Server Name", c.getDisplayName());
        // A JID with no local part falls back to its domain.
        assertEquals("conference.chat.example", new Conference(account, Jid.fromString("conference.chat.example")).getDisplayName());
        // A bookmark with no jid attribute still yields a Conference, with an empty display name
        // that no query matches.
        Conference noJid = Conference.fromBookmark(new Element("conference"), account);
        assertEquals("", noJid.getDisplayName());
        assertFalse(noJid.matchesQuery("tea"));
    }

    @Test
    public void matchesQuery() {
        Conference c = Conference.fromBookmark(bookmark(), account);
        // A null query matches anything, and a query is compared without regard to case against
        // the JID, the name and the group names.
        assertTrue(c.matchesQuery(null));
        assertTrue(c.matchesQuery("conference.chat"));
        assertTrue(c.matchesQuery("TEA ROOM"));
        assertTrue(c.matchesQuery("friend"));
        assertFalse(c.matchesQuery("nothing"));
    }
}
