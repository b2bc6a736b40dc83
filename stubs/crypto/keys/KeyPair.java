package crypto.keys;

import org.whispersystems.libaxolotl.ecc.ECKeyPair;
import org.whispersystems.libaxolotl.ecc.ECPrivateKey;
import org.whispersystems.libaxolotl.ecc.ECPublicKey;

/**
 * Replacement for the protocol library's Curve25519 key pair under this name; it is the served
 * Axolotl library's ECKeyPair.
 */
public class KeyPair extends ECKeyPair {
    public KeyPair(ECPublicKey publicKey, ECPrivateKey privateKey) {
        super(publicKey, privateKey);
    }
}
