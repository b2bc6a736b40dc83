package session;

import J3.f;

import org.whispersystems.libaxolotl.InvalidKeyException;

/**
 * Equality and hash follow the wrapped key alone.
 */
public class IdentityKeyHolder {

    private final f identityKey;

    public IdentityKeyHolder(f identityKey) {
        this.identityKey = identityKey;
    }

    public String getEncodedKey() {
        // Encodes the same bytes that getSerializedKey returns.
        return P3.b_2.b(this.identityKey.serialize());
    }

    public f getIdentityKey() {
        return identityKey;
    }

    public byte[] getSerializedKey() {
        return this.identityKey.serialize();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof IdentityKeyHolder)) return false;

        return this.identityKey.equals(((IdentityKeyHolder) other).getIdentityKey());
    }

    @Override
    public int hashCode() {
        return this.identityKey.hashCode();
    }

    /**
     * Reads the key starting at offset within bytes and may throw InvalidKeyException.
     */
    public IdentityKeyHolder(byte[] bytes, int offset) throws InvalidKeyException {
        this.identityKey = J3.a_2.c(bytes, offset);
    }
}
