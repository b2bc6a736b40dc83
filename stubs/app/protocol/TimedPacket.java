package app.protocol;

import crypto.keys.KeyPair;

import org.whispersystems.libaxolotl.state.SignedPreKeyRecord;

/**
 * Replacement for the protocol library's signed pre-key record under this name; it is the served
 * Axolotl library's SignedPreKeyRecord.
 */
public class TimedPacket extends SignedPreKeyRecord {
    public TimedPacket(int id, long timestamp, KeyPair keyPair, byte[] signature) {
        super(id, timestamp, keyPair, signature);
    }
}
