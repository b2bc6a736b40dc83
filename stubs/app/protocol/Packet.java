package app.protocol;

import crypto.keys.KeyPair;

import org.whispersystems.libaxolotl.state.PreKeyRecord;

/**
 * Replacement for the protocol library's one-time pre-key record under this name; it is the served
 * Axolotl library's PreKeyRecord.
 */
public class Packet extends PreKeyRecord {
    public Packet(int id, KeyPair keyPair) {
        super(id, keyPair);
    }
}
