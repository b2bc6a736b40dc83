package crypto.packet;

import crypto.keys.KeyAgreement;

import session.IdentityBundle;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECKeyPair;
import org.whispersystems.libaxolotl.state.PreKeyRecord;
import org.whispersystems.libaxolotl.state.SignedPreKeyRecord;

public class PacketFactory {

    /* create size packets with new key pairs, ids counting up from start and wrapping below IdLimits.maxId */
    public static List<PreKeyRecord> createPackets(int start, int size) {
        List<PreKeyRecord> preKeys = new LinkedList<>();
        for (int count = 0; count < size; count++) {
            // Ids run 1..maxId-1. With maxId-1 = 16777214, start 16777214 gives 16777214 and then
            // 1. Start must be at least 1, since Java's % keeps the sign and start 0 yields id 0.
            int index = ((start - 1) + count) % (IdLimits.maxId - 1) + 1;
            PreKeyRecord entry = new PreKeyRecord(index, Curve.generateKeyPair());
            preKeys.add(entry);
        }
        return preKeys;
    }

    /* random id in 1..Integer.MAX_VALUE - 1 for prekey, otherwise in 1..16380 */
    public static int randomId(boolean prekey) {
        try {
            Random r = SecureRandom.getInstance("SHA1PRNG");
            if(prekey) return 1 + r.nextInt(Integer.MAX_VALUE - 1);
            return 1 + r.nextInt(16380);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
    public static SignedPreKeyRecord createPacket(IdentityBundle identityKeyPair, int id) {
        ECKeyPair keys = Curve.generateKeyPair();
        // The new public key is signed with the identity's private key (getIdentityKey), and the
        // packet is stamped with the creation time.
        byte[] signature = KeyAgreement.agree(identityKeyPair.getIdentityKey(), keys.getPublicKey().serialize());
        return new SignedPreKeyRecord(id, System.currentTimeMillis(), keys, signature);
    }
}
