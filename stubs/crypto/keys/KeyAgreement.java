package crypto.keys;

import org.whispersystems.libaxolotl.InvalidKeyException;
import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECPrivateKey;

/**
 * Replacement for the protocol library's curve helper under this name; hands on to the served
 * Axolotl library's Curve. agree signs the message (Curve25519), as the peer's
 * Curve.verifySignature check on a signed pre-key expects; unlike Curve.calculateSignature it
 * throws no checked exception (an unusable key is an IllegalArgumentException).
 */
public class KeyAgreement {
    public static byte[] agree(ECPrivateKey privateKey, byte[] message) {
        try {
            return Curve.calculateSignature(privateKey, message);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
