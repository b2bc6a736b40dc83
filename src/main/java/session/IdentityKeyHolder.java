/*
 * Wraps an EC public key as an IdentityKey. It exposes the key's serialization as raw bytes or as
 * hex, and bases equality and hashing on the key alone. A second constructor decodes the key from
 * bytes starting at an offset.
 */
package session;

import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECPublicKey;

import org.whispersystems.libaxolotl.IdentityKey;
import org.whispersystems.libaxolotl.InvalidKeyException;

public class IdentityKeyHolder extends IdentityKey {

    private final ECPublicKey identityKey;

    public IdentityKeyHolder(ECPublicKey identityKey) {
        super(identityKey);
        this.identityKey = identityKey;
    }

    public String getEncodedKey() {
        // Hex text of the same bytes that getSerializedKey returns.
        return org.whispersystems.libaxolotl.util.Hex.toString(this.identityKey.serialize());
    }

    public ECPublicKey getIdentityKey() {
        return identityKey;
    }

    public byte[] getSerializedKey() {
        return this.identityKey.serialize();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof IdentityKeyHolder)) return false;

        // Delegates to ECPublicKey.equals, so two holders that wrap equal keys are equal,
        // consistent with hashCode.
        return this.identityKey.equals(((IdentityKeyHolder) other).getIdentityKey());
    }

    @Override
    public int hashCode() {
        return this.identityKey.hashCode();
    }

    public IdentityKeyHolder(byte[] bytes, int offset) throws InvalidKeyException {
        super(bytes, offset);
        // The superclass constructor reads the same bytes and offset. The point is decoded again
        // here so this class's field is set too.
        this.identityKey = Curve.decodePoint(bytes, offset);
    }
}
