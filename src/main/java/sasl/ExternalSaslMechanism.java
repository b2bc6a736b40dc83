/*
 * SASL EXTERNAL mechanism whose initial response is the account's bare JID as text, encoded in the
 * platform default charset and then as single-line Base64.
 */
package sasl;

import android.util.Base64;

import eu.pelnemex.conversations.crypto.sasl.SaslMechanism;

import java.security.SecureRandom;

import xmpp.Account;

import xml.TagWriter;

public class ExternalSaslMechanism extends SaslMechanism {

	public ExternalSaslMechanism(final TagWriter tagWriter, final Account account, SecureRandom rng) {
		super(tagWriter, account, rng);
	}

	@Override
	public int getPriority() {
		return 25;
	}

	@Override
	public String getMechanismName() {
		return "EXTERNAL";
	}

	@Override
	public String getInitialResponse() {
	    return Base64.encodeToString(account.getJid().toBareJid().toString().getBytes(), Base64.NO_WRAP);
	}
}
