/*
 * Signals a malformed JID, with a message naming the failing part.
 */
package eu.pelnemex.conversations.xmpp.jid;

public class InvalidJidException extends Exception {
    public InvalidJidException(String message) {
        super(message);
    }
}
