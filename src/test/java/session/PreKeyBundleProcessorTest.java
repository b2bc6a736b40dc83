/*
 * Tests PreKeyBundleProcessor, which takes a peer's prekey bundle and sets up a session for
 * bobAddress in our InMemoryAxolotlStore. The success path confirms the session with libaxolotl: a
 * message encrypted from our store decrypts in a second store that holds the peer's keys. The
 * failure cases check that a bad signature, a bundle with no prekeys, or an identity that differs
 * from one already saved each throw and leave no session. JUnit makes a new instance for each
 * test, so every test gets fresh keys and an empty store.
 */
package session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.whispersystems.libaxolotl.AxolotlAddress;
import org.whispersystems.libaxolotl.IdentityKey;
import org.whispersystems.libaxolotl.IdentityKeyPair;
import org.whispersystems.libaxolotl.InvalidKeyException;
import org.whispersystems.libaxolotl.SessionCipher;
import org.whispersystems.libaxolotl.UntrustedIdentityException;
import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECKeyPair;
import org.whispersystems.libaxolotl.ecc.ECPublicKey;
import org.whispersystems.libaxolotl.protocol.PreKeyWhisperMessage;
import org.whispersystems.libaxolotl.state.PreKeyBundle;
import org.whispersystems.libaxolotl.state.PreKeyRecord;
import org.whispersystems.libaxolotl.state.SignedPreKeyRecord;
import org.whispersystems.libaxolotl.state.impl.InMemoryAxolotlStore;
import org.whispersystems.libaxolotl.util.KeyHelper;

public class PreKeyBundleProcessorTest {

    private final HostPort bobAddress = new HostPort("bob@example.org", 1);
    private final ECKeyPair ours = Curve.generateKeyPair();
    /**
     * Our store takes its identity from an IdentityBundle and uses 5 as its local registration id.
     */
    private final InMemoryAxolotlStore store = new InMemoryAxolotlStore(
            new IdentityBundle(new IdentityKeyHolder(ours.getPublicKey()), ours.getPrivateKey()), 5);
    private final PreKeyBundleProcessor processor = new PreKeyBundleProcessor(store, bobAddress);
    private final IdentityKeyPair bob = KeyHelper.generateIdentityKeyPair();
    private final ECKeyPair signedPreKey = Curve.generateKeyPair(), preKey = Curve.generateKeyPair();

    private PreKeyBundle bundle(ECPublicKey signed, byte[] signature, ECPublicKey oneTime) {
        // The arguments are registration id 9, device id 1, one-time prekey id 31, signed prekey
        // id 22 and the peer's identity key; a null key leaves that prekey out of the bundle.
        return new PreKeyBundle(9, 1, 31, oneTime, 22, signed, signature, bob.getPublicKey());
    }

    private byte[] sign(ECPublicKey key) throws InvalidKeyException {
        // Signs the serialized key with the peer's identity private key, which is what a valid
        // signed prekey needs.
        return Curve.calculateSignature(bob.getPrivateKey(), key.serialize());
    }

    @Test
    public void processBundleStoresASessionThePeerCanAnswer() throws Exception {
        byte[] signature = sign(signedPreKey.getPublicKey());
        processor.processBundle(bundle(signedPreKey.getPublicKey(), signature, preKey.getPublicKey()));
        assertTrue(store.containsSession(bobAddress));
        // Processing saved the bundle's identity for the host, so a freshly generated identity is
        // no longer trusted for it.
        assertFalse(store.isTrustedIdentity(bobAddress.getHost(), KeyHelper.generateIdentityKeyPair().getPublicKey()));

        // The peer store holds the same prekeys under ids 31 and 22, with registration id 9, so
        // the first message, a PreKeyWhisperMessage, can be decrypted there.
        InMemoryAxolotlStore bobStore = new InMemoryAxolotlStore(bob, 9);
        bobStore.storePreKey(31, new PreKeyRecord(31, preKey));
        bobStore.storeSignedPreKey(22, new SignedPreKeyRecord(22, 0, signedPreKey, signature));
        byte[] sent = new SessionCipher(store, bobAddress).encrypt("hi".getBytes()).serialize();
        byte[] got = new SessionCipher(bobStore, new AxolotlAddress("alice", 1)).decrypt(new PreKeyWhisperMessage(sent));
        assertArrayEquals("hi".getBytes(), got);
    }

    @Test
    public void rejectedBundlesTouchNoStore() throws Exception {
        // Signing the one-time key instead of the signed prekey gives a signature that fails
        // verification.
        PreKeyBundle badSignature = bundle(signedPreKey.getPublicKey(), sign(preKey.getPublicKey()), preKey.getPublicKey());
        assertEquals("Invalid signature on device key!",
                assertThrows(InvalidKeyException.class, () -> processor.processBundle(badSignature)).getMessage());
        assertEquals("Both signed and unsigned prekeys are absent!",
                assertThrows(InvalidKeyException.class, () -> processor.processBundle(bundle(null, null, null))).getMessage());
        IdentityKey stranger = KeyHelper.generateIdentityKeyPair().getPublicKey();
        // Neither rejected bundle stored a session or an identity, so any identity is still
        // trusted for the host.
        assertFalse(store.containsSession(bobAddress));
        assertTrue(store.isTrustedIdentity(bobAddress.getHost(), stranger));

        // Once a different identity is saved first, even a correctly signed bundle fails as
        // untrusted and still creates no session.
        store.saveIdentity(bobAddress.getHost(), stranger);
        PreKeyBundle good = bundle(signedPreKey.getPublicKey(), sign(signedPreKey.getPublicKey()), preKey.getPublicKey());
        assertThrows(UntrustedIdentityException.class, () -> processor.processBundle(good));
        assertFalse(store.containsSession(bobAddress));
    }
}
