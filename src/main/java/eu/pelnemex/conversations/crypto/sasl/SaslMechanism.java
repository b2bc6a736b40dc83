package eu.pelnemex.conversations.crypto.sasl;

import java.security.SecureRandom;

import xml.TagWriter;
import xmpp.Account;

/** A SASL mechanism; the connection picks the one with the highest priority that the server offers. */
public abstract class SaslMechanism {
    protected final TagWriter tagWriter;
    protected final Account account;
    protected final SecureRandom rng;

    protected SaslMechanism(TagWriter tagWriter, Account account, SecureRandom rng) {
        this.tagWriter = tagWriter;
        this.account = account;
        this.rng = rng;
    }

    public abstract int getPriority();

    public abstract String getMechanismName();

    public abstract String getInitialResponse();
}
