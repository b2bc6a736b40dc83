package crypto.packet;

import app.protocol.Packet;
import app.protocol.TimedPacket;

import crypto.keys.KeyAgreement;
import crypto.keys.KeyPair;

import session.IdentityBundle;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class PacketFactory {

    /* create size packets with new key pairs, ids counting up from start and wrapping below IdLimits.maxId */
    public static List<Packet> createPackets(int start, int size) {
        List<Packet> uids = new LinkedList<>();
        for (int count = 0; count < size; count++) {
            // Ids run 1..maxId-1. With maxId-1 = 16777214, start 16777214 gives 16777214 and then
            // 1. Start must be at least 1, since Java's % keeps the sign and start 0 yields id 0.
            int index = ((start - 1) + count) % (IdLimits.maxId - 1) + 1;
            Packet entry = new Packet(index, KeyAgreement.generateKeyPair());
            uids.add(entry);
        }
        return uids;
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
    public static TimedPacket createPacket(IdentityBundle preKey, int id) {
        KeyPair keys = KeyAgreement.generateKeyPair();
        // The new public key is signed with the identity's private key (getIdentityKey), and the
        // packet is stamped with the creation time.
        byte[] sharedSecret = KeyAgreement.agree(preKey.getIdentityKey(), keys.getPublicKey().serialize());
        return new TimedPacket(id, System.currentTimeMillis(), keys, sharedSecret);
    }
}
