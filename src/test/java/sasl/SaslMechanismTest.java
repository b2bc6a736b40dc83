/*
 * Checks the PLAIN and EXTERNAL mechanisms built from one account for their priority, name and
 * base64 initial response. The runner is Robolectric because decoding goes through
 * android.util.Base64. PLAIN's response is an empty authorization id, the JID's local part and the
 * password, separated by NUL bytes. EXTERNAL's response is the JID without its resource.
 */
package sasl;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jid.Jid;
import xmpp.Account;

@RunWith(RobolectricTestRunner.class)
public class SaslMechanismTest {
    private static String decode(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void plainAndExternal() throws Exception {
        Account account = new Account(Jid.fromString("aw7@chat.example/phone"), "secret");
        PlainSaslMechanism plain = new PlainSaslMechanism(null, account);
        ExternalSaslMechanism external = new ExternalSaslMechanism(null, account, null);
        // The two mechanisms report different fixed priorities, 10 for PLAIN and 25 for EXTERNAL.
        assertEquals(10, plain.getPriority());
        assertEquals(25, external.getPriority());
        assertEquals("PLAIN", plain.getMechanismName());
        assertEquals("EXTERNAL", external.getMechanismName());
        assertEquals("\0aw7\0secret", decode(plain.getInitialResponse()));
        assertEquals("aw7@chat.example", decode(external.getInitialResponse()));
    }
}
