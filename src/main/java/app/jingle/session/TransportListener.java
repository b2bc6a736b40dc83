/*
 * A callback for a transport connecting and for a candidate being reported.
 */
package app.jingle.session;

import xmpp.Candidate;

public interface TransportListener {

    void onConnect();

    void onCandidate(Candidate candidate);
}
