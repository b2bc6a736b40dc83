/*
 * An element named reason, used as the reason child of a Jingle IQ.
 */
package app.jingle.packet;

import xml.Element;

public class JingleReason extends Element {
    public JingleReason() {
        super("reason");
    }
}
