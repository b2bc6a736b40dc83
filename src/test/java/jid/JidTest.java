/*
 * Checks the JID parser against its string form. A full address is split into local, domain and
 * resource parts with the domain lower-cased, and bare and domain-only forms are derived from it.
 * Each of a set of malformed strings must be rejected with InvalidJidException.
 */
package jid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

public class JidTest {
    @Test
    public void parsesFullBareAndDomainJids() throws Exception {
        Jid full = Jid.fromString("aw12@Chat.Example/phone");
        assertEquals("aw12", full.getLocalpart());
        assertEquals("chat.example", full.getDomainpart());
        assertEquals("phone", full.getResourcepart());
        assertEquals("aw12@chat.example/phone", full.toString());
        Jid bare = full.toBareJid();
        assertEquals("aw12@chat.example", bare.toString());
        assertEquals(Jid.fromString("aw12@chat.example"), bare);
        // toBareJid on a JID that already has no resource is expected to return the very same
        // instance.
        assertSame(bare, bare.toBareJid());
        Jid domain = Jid.fromString("conference.chat.example");
        assertTrue(domain.isDomainJid());
        assertNull(domain.getLocalpart());
        assertFalse(bare.isDomainJid());
        assertEquals("a@b/c", Jid.fromParts("a", "b", "c").toString());
    }

    @Test
    public void invalidStringsThrow() {
        // Covers null, empty, a missing local or domain part, an empty resource, two at-signs and
        // a space in either part.
        for (String s : new String[] {null, "", "@chat.example", "user@", "user@chat.example/", "a@b@c", "a b@c", "x@dom ain"}) {
            try {
                Jid.fromString(s);
                fail("accepted " + s);
            } catch (InvalidJidException expected) {
                // expected
            }
        }
    }
}
