/*
 * Builds an IdentityBundle from a fresh key pair, encodes it and decodes the bytes into a second
 * bundle. The public key comes back through getSignedPreKey and the private key through
 * getIdentityKey, with matching serialized bytes. Three arbitrary bytes are rejected with
 * InvalidKeyException.
 */
package session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.whispersystems.libaxolotl.InvalidKeyException;
import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECKeyPair;

public class IdentityBundleTest {

    @Test
    public void encodeRoundTripsAndBadBytesFail() throws Exception {
        ECKeyPair keys = Curve.generateKeyPair();
        IdentityBundle back = new IdentityBundle(
                new IdentityBundle(new IdentityKeyHolder(keys.getPublicKey()), keys.getPrivateKey()).encode());
        assertEquals(new IdentityKeyHolder(keys.getPublicKey()), back.getSignedPreKey());
        assertArrayEquals(keys.getPrivateKey().serialize(), back.getIdentityKey().serialize());
        assertThrows(InvalidKeyException.class, () -> new IdentityBundle(new byte[] {1, 2, 3}));
    }
}
