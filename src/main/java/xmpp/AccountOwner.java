package xmpp;

import jid.Jid;

/**
 * A thing owned by an account
 */
public interface AccountOwner {

    boolean isEnabled();

    Account getAccount();

    /**
     * Declared separately from getJid; each implementer defines how the two differ.
     */
    Jid getFullJid();

    Jid getJid();
}
