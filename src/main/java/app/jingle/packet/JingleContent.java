/*
 * An XML element named content, with nothing else set on it.
 */
package app.jingle.packet;

import xml.Element;

public class JingleContent extends Element {
    public JingleContent() {
        super("content");
    }
}
