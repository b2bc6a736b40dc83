/*
 * Holds an IQ stanza as an attribute table and a child list, fills them from a parsed element, and
 * serializes them by wrapping both in a fresh iq Element. getType and query read these containers
 * without touching the network.
 */
package stanzas;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import xml.Element;

/** An &lt;iq/&gt; stanza: its attributes and its child elements. */
public class IqPacket {
    public enum Type { ERROR, SET, RESULT, GET, INVALID }

    private Hashtable<String, String> attributes = new Hashtable<>();
    protected List<Element> children = new ArrayList<>();

    public void setIqAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Type getType() {
        String type = attributes.get("type");
        try {
            // A missing type gives INVALID, and so does any value that does not match a constant
            // after upper-casing; for example "result" gives RESULT and "foo" gives INVALID.
            return type == null ? Type.INVALID : Type.valueOf(type.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return Type.INVALID;
        }
    }

    /**
     * Returns the first child named query, or appends an empty one when there is none, so repeated
     * calls share one element.
     */
    public Element query() {
        for (Element child : children) {
            if (child.getName().equals("query")) {
                return child;
            }
        }
        Element query = new Element("query");
        children.add(query);
        return query;
    }

    /** Copies a received &lt;iq/&gt; element's attributes and children into this packet. */
    public Element parseElement(Element element) {
        // The table and list are copied, so changes to this packet's containers leave the source
        // element's containers alone; the child elements themselves are shared.
        attributes = new Hashtable<>(element.getAttributes());
        children = new ArrayList<>(element.getChildren());
        return element;
    }

    @Override
    public String toString() {
        Element iq = new Element("iq");
        iq.setAttributes(attributes);
        // The Element is handed this packet's own table and list rather than copies.
        iq.setChildren(children);
        return iq.toString();
    }
}
