package session;

import O3.b_2;
import O3.c_2;
import O3.e_2;
import O3.f;
import O3.h_2;
import O3.j_2;

import org.whispersystems.libaxolotl.InvalidKeyException;
import org.whispersystems.libaxolotl.UntrustedIdentityException;

/**
 * Sets up and saves a session with address from one bundle, entirely under SessionLock.lock.
 */
public class PreKeyBundleProcessor {

    private final h_2 sessionStore;
    private final e_2 preKeyStore;
    private final j_2 signedPreKeyStore;
    private final b_2 identityStore;
    private final HostPort address;

    public PreKeyBundleProcessor(h_2 sessionStore,
                                 e_2 preKeyStore,
                                 j_2 signedPreKeyStore,
                                 b_2 identityStore,
                                 HostPort address) {
        this.sessionStore = sessionStore;
        this.preKeyStore = preKeyStore;
        this.signedPreKeyStore = signedPreKeyStore;
        this.identityStore = identityStore;
        this.address = address;
    }

    public PreKeyBundleProcessor(O3.a_2 store, HostPort address) {
        // One store fills all four roles, so it implements each store type.
        this(store, store, store, store, address);
    }

    public void processBundle(c_2 preKey) throws InvalidKeyException, UntrustedIdentityException {
        // The lock is static, so bundles for any address, in any instance, are processed one at a
        // time.
        synchronized (SessionLock.lock) {
            //Verify our saved identity against the bundle's one
            if (!identityStore.f(address.getHost(), preKey.a()))
                throw new UntrustedIdentityException(address.getHost(), preKey.a());

            //If the signed key is there, then verify it
            if (preKey.e() != null &&
                    !J3.a_2.f(preKey.a().b(), preKey.e().serialize(), preKey.g())) {
                throw new InvalidKeyException("Invalid signature on device key!");
            }
            //If the signed and prekeys are absent, then terminate
            if (preKey.e() == null && preKey.b() == null)
                throw new InvalidKeyException("Both signed and unsigned prekeys are absent!");
            // Every check above throws before any store is written, so a rejected bundle changes
            // nothing. A present preKey.e() means version 3. Otherwise preKey.b() stands in as
            // their signed key and no one-time key is passed.
            boolean supportsV3 = preKey.e() != null;
            f sessionRecord = sessionStore.d(address);
            J3.d_2 ourBaseKey = J3.a_2.e();
            J3.f theirSignedPreKey = supportsV3 ? preKey.e() : preKey.b();
            Q3.b_2 theirOneTimePreKey = Q3.b_2.e(preKey.b());
            // The id is read from preKey.c() only when theirOneTimePreKey.h() holds.
            Q3.b_2 theirOneTimePreKeyId = theirOneTimePreKey.h() ? Q3.b_2.i(preKey.c()) : Q3.b_2.d();

            N3.a_2.b_2 parameters = N3.a_2.g()
                    .b(ourBaseKey)
                    .c(identityStore.e())
                    .d(preKey.a())
                    .g(theirSignedPreKey)
                    .f(theirSignedPreKey)
                    .e(supportsV3 ? theirOneTimePreKey : Q3.b_2.d());

            if (!sessionRecord.c()) {
                sessionRecord.a();
            }
            N3.c_2.c(sessionRecord.b(),
                    supportsV3 ? 3  : 2, parameters.a());

            sessionRecord.b().l(theirOneTimePreKeyId, preKey.f(), ourBaseKey.b());
            sessionRecord.b().f(identityStore.b());
            sessionRecord.b().h(preKey.d());
            sessionRecord.b().d(ourBaseKey.b().serialize());

            // The identity is recorded only after the session is saved.
            sessionStore.c(address, sessionRecord);
            identityStore.a(address.getHost(), preKey.a());
        }
    }


}
