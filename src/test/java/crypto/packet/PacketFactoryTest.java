/*
 * Checks PacketFactory: batches of pre-key records number their ids upward and wrap back to 1,
 * randomId stays in its two ranges, and a signed pre-key's public key carries a signature made
 * with the identity's private key.
 */
package crypto.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECKeyPair;
import org.whispersystems.libaxolotl.state.PreKeyRecord;
import org.whispersystems.libaxolotl.state.SignedPreKeyRecord;

import session.IdentityBundle;
import session.IdentityKeyHolder;

public class PacketFactoryTest {

    @Test
    public void createPacketsCountsIdsUpAndWrapsBelowMaxId() {
        // Starting at maxId - 2, three records get maxId - 2 and maxId - 1, and then 1, so maxId
        // itself is never used.
        List<PreKeyRecord> packets = PacketFactory.createPackets(IdLimits.maxId - 2, 3);
        assertEquals(3, packets.size());
        assertEquals(IdLimits.maxId - 2, packets.get(0).getId());
        assertEquals(IdLimits.maxId - 1, packets.get(1).getId());
        assertEquals(1, packets.get(2).getId());
        // Each record gets its own key pair, so two public keys differ.
        assertFalse(Arrays.equals(packets.get(0).getKeyPair().getPublicKey().serialize(),
                packets.get(1).getKeyPair().getPublicKey().serialize()));
    }

    @Test
    public void randomIdKeepsEachRange() {
        boolean wide = false;
        for (int i = 0; i < 200; i++) {
            // randomId(false) stays within 1 to 16380, and randomId(true) is at least 1; over 200
            // draws at least one wide id must exceed 16380.
            int small = PacketFactory.randomId(false), big = PacketFactory.randomId(true);
            assertTrue(small >= 1 && small <= 16380);
            assertTrue(big >= 1);
            wide |= big > 16380;
        }
        assertTrue(wide);
    }

    @Test
    public void createPacketSignsTheNewPublicKeyWithTheIdentity() throws Exception {
        ECKeyPair keys = Curve.generateKeyPair();
        IdentityBundle identity = new IdentityBundle(new IdentityKeyHolder(keys.getPublicKey()), keys.getPrivateKey());
        SignedPreKeyRecord packet = PacketFactory.createPacket(identity, 7);
        assertEquals(7, packet.getId());
        // The signature covers the serialized new public key and verifies with the identity's
        // public key.
        assertTrue(Curve.verifySignature(keys.getPublicKey(),
                packet.getKeyPair().getPublicKey().serialize(), packet.getSignature()));
    }
}
