/*
 * Receives an IQ packet together with the account it belongs to.
 */
package listeners;

import stanzas.IqPacket;
import xmpp.Account;

public interface IqResponseListener {
    void onIqResponse(Account account, IqPacket packet);
}
