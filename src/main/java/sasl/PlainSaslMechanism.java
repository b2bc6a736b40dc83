package sasl;

import android.util.Base64;

import eu.pelnemex.conversations.crypto.sasl.SaslMechanism;

import java.nio.charset.Charset;

import xmpp.Account;

import xml.TagWriter;

public class PlainSaslMechanism extends SaslMechanism {

	public PlainSaslMechanism(final TagWriter tagWriter, final Account account) {
		super(tagWriter, account, null);
	}

	@Override
	public int getPriority() {
		return 10;
	}

	@Override
	public String getMechanismName() {
		return "PLAIN";
	}

	@Override
	public String getInitialResponse() {

    	final StringBuilder credentials = new StringBuilder();

		String username = '\u0000' + account.getUsername();

		credentials.append(username);
		credentials.append("\u0000");
		credentials.append(account.getPassword());

		String resp = credentials.toString();
		return Base64.encodeToString(resp.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
	}
}
