package session;

import J3.a_2;
import J3.e_2;

import O3.l_2;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.whispersystems.libaxolotl.InvalidKeyException;

public class IdentityBundle {

	private final e_2 identityKey;
	private final IdentityKeyHolder signedPreKey;

	public IdentityBundle(IdentityKeyHolder signedPreKey, e_2 identityKey) {
		this.signedPreKey = signedPreKey;
		this.identityKey = identityKey;
	}
	public e_2 getIdentityKey() {
		return identityKey;
	}
	public IdentityKeyHolder getSignedPreKey() {
		return signedPreKey;
	}

	/**
	 * Must stay matched with the byte constructor, which reads the signed pre key from f() and the
	 * identity key from e().
	 */
	public byte[] encode(){
		return l_2.i()
				.g(ByteString.copyFrom(signedPreKey.getSerializedKey()))
				.f(ByteString.copyFrom(identityKey.serialize()))
				.b()
				.toByteArray();
	}

	public IdentityBundle(byte[] value) throws InvalidKeyException {
		l_2 structure  = null;
		try {
			structure = l_2.j(value);
		} catch (InvalidProtocolBufferException exception) {
			// Parse errors surface as InvalidKeyException, so callers catch one exception type.
			throw new InvalidKeyException(exception);
		}
		this.signedPreKey = new IdentityKeyHolder(structure.f().toByteArray(), 0);
		this.identityKey = a_2.d(structure.e().toByteArray());
	}
}
