/*
 * A callback run when Jingle content is accepted, given the sending account and the IQ.
 */
package app.jingle.session;

import app.jingle.packet.JingleIQ;
import xmpp.Account;

public interface JingleContentListener {

    void onContentAccepted(Account sender, JingleIQ jingleIQ);
}
