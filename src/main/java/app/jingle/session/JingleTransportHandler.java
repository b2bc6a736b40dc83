/*
 * A base type for transport handlers. Subclasses take a connection listener, can be reset, and
 * react to a candidate being accepted or rejected, reporting through the given transport listener.
 */
package app.jingle.session;

import xmpp.Candidate;

public abstract class JingleTransportHandler {

    public abstract void setListener(ConnectionListener listener);

    public abstract void reset();

    public abstract void onTransportAccepted(Candidate candidate, TransportListener listener);

    public abstract void onTransportRejected(Candidate candidate, TransportListener listener);
}
