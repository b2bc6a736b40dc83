/*
 * An identity key pair made of an IdentityKeyHolder public part and an EC private key, convertible
 * to and from the IdentityKeyPairStructure protobuf. encode writes the holder's serialized key and
 * the private key's serialization. The byte constructor parses that same structure back into both
 * fields.
 */
package session;

import org.whispersystems.libaxolotl.ecc.Curve;
import org.whispersystems.libaxolotl.ecc.ECPrivateKey;

import org.whispersystems.libaxolotl.state.StorageProtos.IdentityKeyPairStructure;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.whispersystems.libaxolotl.IdentityKeyPair;
import org.whispersystems.libaxolotl.InvalidKeyException;

public class IdentityBundle extends IdentityKeyPair {

	private final ECPrivateKey identityKey;
	private final IdentityKeyHolder signedPreKey;

	public IdentityBundle(IdentityKeyHolder signedPreKey, ECPrivateKey identityKey) {
		super(signedPreKey, identityKey);
		this.signedPreKey = signedPreKey;
		this.identityKey = identityKey;
	}
	public ECPrivateKey getIdentityKey() {
		return identityKey;
	}
	public IdentityKeyHolder getSignedPreKey() {
		return signedPreKey;
	}

	/**
	 * Must stay matched with the byte constructor, which reads the signed pre key from getPublicKey()
	 * and the identity key from getPrivateKey().
	 */
	public byte[] encode(){
		return IdentityKeyPairStructure.newBuilder()
				.setPublicKey(ByteString.copyFrom(signedPreKey.getSerializedKey()))
				.setPrivateKey(ByteString.copyFrom(identityKey.serialize()))
				.build()
				.toByteArray();
	}

	public IdentityBundle(byte[] value) throws InvalidKeyException {
		// The superclass parses value first. The structure is then parsed again here so this
		// class's own fields get set.
		super(value);
		IdentityKeyPairStructure structure  = null;
		try {
			structure = IdentityKeyPairStructure.parseFrom(value);
		} catch (InvalidProtocolBufferException exception) {
			// Parse failures come out as the checked InvalidKeyException that callers of this
			// constructor already handle.
			throw new InvalidKeyException(exception);
		}
		// Offset 0 decodes the public key from the first byte of the stored public-key field.
		this.signedPreKey = new IdentityKeyHolder(structure.getPublicKey().toByteArray(), 0);
		this.identityKey = Curve.decodePrivatePoint(structure.getPrivateKey().toByteArray());
	}
}
