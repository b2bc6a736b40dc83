package app.jingle.session;

import jid.Jid;
import xmpp.Account;

/** One Jingle media session of an account with a peer, named by its sid. */
public class JingleSession {
    public final Account account;
    public final Jid with;
    public final String sid;

    public JingleSession(Account account, Jid with, String sid) {
        this.account = account;
        this.with = with;
        this.sid = sid;
    }
}
