package crypto;

import java.util.concurrent.ConcurrentHashMap;

/** The trust the user gave each key fingerprint of an account's contacts. */
public class FingerprintStore {
    public enum TrustLevel {
        TRUSTED, UNTRUSTED, UNDECIDED, COMPROMISED, INACTIVE_TRUSTED, INACTIVE_UNTRUSTED, INACTIVE_UNDECIDED
    }

    private final ConcurrentHashMap<String, TrustLevel> trust = new ConcurrentHashMap<>();

    /** The trust of a known fingerprint, or null. */
    public TrustLevel getTrust(String fingerprint) {
        return trust.get(fingerprint);
    }

    public void setTrust(String fingerprint, TrustLevel level) {
        trust.put(fingerprint, level);
    }

    /** Forgets the fingerprint, so that its key is fetched and decided on again. */
    public void resetFingerprint(String fingerprint) {
        trust.remove(fingerprint);
    }
}
