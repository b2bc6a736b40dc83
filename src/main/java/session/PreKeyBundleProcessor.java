/*
 * Starts an outgoing session to one remote address from a received pre-key bundle. Under the
 * shared SessionLock, processBundle checks the bundle's identity and signature and then
 * initializes a ratcheting session as the initiating side. Finally it stores the session and the
 * remote identity. The four stores can be separate objects or one AxolotlStore filling every role.
 */
package session;

import org.whispersystems.libaxolotl.state.AxolotlStore;
import org.whispersystems.libaxolotl.state.IdentityKeyStore;
import org.whispersystems.libaxolotl.state.PreKeyBundle;
import org.whispersystems.libaxolotl.state.PreKeyStore;
import org.whispersystems.libaxolotl.state.SessionRecord;
import org.whispersystems.libaxolotl.state.SessionStore;
import org.whispersystems.libaxolotl.state.SignedPreKeyStore;
import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECKeyPair;
import org.whispersystems.libaxolotl.ecc.ECPublicKey;
import org.whispersystems.libaxolotl.ratchet.AliceAxolotlParameters;
import org.whispersystems.libaxolotl.ratchet.RatchetingSession;
import org.whispersystems.libaxolotl.util.guava.Optional;

import org.whispersystems.libaxolotl.InvalidKeyException;
import org.whispersystems.libaxolotl.UntrustedIdentityException;

public class PreKeyBundleProcessor {

    private final SessionStore sessionStore;
    private final PreKeyStore preKeyStore;
    private final SignedPreKeyStore signedPreKeyStore;
    private final IdentityKeyStore identityStore;
    /**
     * Session load and store use the whole address. Identity trust checks and saves use only its
     * host.
     */
    private final HostPort address;

    public PreKeyBundleProcessor(SessionStore sessionStore,
                                 PreKeyStore preKeyStore,
                                 SignedPreKeyStore signedPreKeyStore,
                                 IdentityKeyStore identityStore,
                                 HostPort address) {
        this.sessionStore = sessionStore;
        this.preKeyStore = preKeyStore;
        this.signedPreKeyStore = signedPreKeyStore;
        this.identityStore = identityStore;
        this.address = address;
    }

    public PreKeyBundleProcessor(AxolotlStore store, HostPort address) {
        // An AxolotlStore implements all four store interfaces, so the same object fills each
        // parameter.
        this(store, store, store, store, address);
    }

    public void processBundle(PreKeyBundle preKey) throws InvalidKeyException, UntrustedIdentityException {
        // The lock is static, so session setup is serialized across all processor instances and
        // two bundles cannot interleave their load and store.
        synchronized (SessionLock.lock) {
            //Verify our saved identity against the bundle's one
            if (!identityStore.isTrustedIdentity(address.getHost(), preKey.getIdentityKey()))
                throw new UntrustedIdentityException();

            //If the signed key is there, then verify it
            if (preKey.getSignedPreKey() != null &&
                    !Curve.verifySignature(preKey.getIdentityKey().getPublicKey(), preKey.getSignedPreKey().serialize(), preKey.getSignedPreKeySignature())) {
                throw new InvalidKeyException("Invalid signature on device key!");
            }
            //If the signed and prekeys are absent, then terminate
            if (preKey.getSignedPreKey() == null && preKey.getPreKey() == null)
                throw new InvalidKeyException("Both signed and unsigned prekeys are absent!");
            // Every check above throws before any store is written, so a rejected bundle changes
            // nothing. A present signed pre-key means version 3. Otherwise the one-time pre-key
            // stands in as their signed key and no one-time key is passed.
            boolean supportsV3 = preKey.getSignedPreKey() != null;
            SessionRecord sessionRecord = sessionStore.loadSession(address);
            // A new base key for each bundle. Its public half is recorded below as both the
            // unacknowledged pre-key message key and the Alice base key.
            ECKeyPair ourBaseKey = Curve.generateKeyPair();
            ECPublicKey theirSignedPreKey = supportsV3 ? preKey.getSignedPreKey() : preKey.getPreKey();
            Optional<ECPublicKey> theirOneTimePreKey = Optional.fromNullable(preKey.getPreKey());
            // The id is read from preKey.getPreKeyId() only when theirOneTimePreKey is present.
            Optional<Integer> theirOneTimePreKeyId = theirOneTimePreKey.isPresent() ? Optional.of(preKey.getPreKeyId()) : Optional.<Integer>absent();

            // Their ratchet key is their signed pre-key. Example: signed key S with one-time key P
            // gives version 3 using S and P. P alone gives version 2, with P as the signed and
            // ratchet key and no one-time key.
            AliceAxolotlParameters.Builder parameters = AliceAxolotlParameters.newBuilder()
                    .setOurBaseKey(ourBaseKey)
                    .setOurIdentityKey(identityStore.getIdentityKeyPair())
                    .setTheirIdentityKey(preKey.getIdentityKey())
                    .setTheirSignedPreKey(theirSignedPreKey)
                    .setTheirRatchetKey(theirSignedPreKey)
                    .setTheirOneTimePreKey(supportsV3 ? theirOneTimePreKey : Optional.<ECPublicKey>absent());

            // A state held by a non-fresh record is archived rather than overwritten, so the new
            // session becomes current while the old one is kept.
            if (!sessionRecord.isFresh()) {
                sessionRecord.archiveCurrentState();
            }
            RatchetingSession.initializeSession(sessionRecord.getSessionState(),
                    supportsV3 ? 3  : 2, parameters.create());

            // In version 2 the one-time key id is still recorded, because theirOneTimePreKey is
            // present even though that key was passed as their signed key.
            sessionRecord.getSessionState().setUnacknowledgedPreKeyMessage(theirOneTimePreKeyId, preKey.getSignedPreKeyId(), ourBaseKey.getPublicKey());
            sessionRecord.getSessionState().setLocalRegistrationId(identityStore.getLocalRegistrationId());
            sessionRecord.getSessionState().setRemoteRegistrationId(preKey.getRegistrationId());
            sessionRecord.getSessionState().setAliceBaseKey(ourBaseKey.getPublicKey().serialize());

            // Both writes run only after initializeSession returns without throwing. The session
            // is stored before the identity is saved.
            sessionStore.storeSession(address, sessionRecord);
            // The identity is saved by host alone, so every port on that host shares one saved
            // identity.
            identityStore.saveIdentity(address.getHost(), preKey.getIdentityKey());
        }
    }


}
