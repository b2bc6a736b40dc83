/*
 * Models an XML element tree for stanzas: each element keeps a name, an attribute table, a child
 * list and optional text content. toString serializes the tree recursively with escaping. Adding a
 * child drops the text content and setting content drops the children, so an element holds one or
 * the other.
 */
package xml;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/** An XML element: a name, attributes, child elements and text content. */
public class Element {
    private final String name;
    private Hashtable<String, String> attributes = new Hashtable<>();
    private String content;
    protected List<Element> children = new ArrayList<>();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Element addChild(Element child) {
        content = null;
        children.add(child);
        return child;
    }

    public Element addChild(String name) {
        return addChild(new Element(name));
    }

    public void clearChildren() {
        children.clear();
    }

    public Element findChild(String name) {
        for (Element child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public Element findChild(String name, String xmlns) {
        for (Element child : children) {
            // The xmlns argument must not be null; a child without an xmlns attribute never
            // matches.
            if (child.getName().equals(name) && xmlns.equals(child.getAttribute("xmlns"))) {
                return child;
            }
        }
        return null;
    }

    public String findChildContent(String name) {
        Element child = findChild(name);
        return child == null ? null : child.getContent();
    }

    public List<Element> getChildren() {
        return children;
    }

    /**
     * Stores the list reference without copying, so the caller's list and this element see each
     * other's changes.
     */
    public void setChildren(List<Element> children) {
        this.children = children;
    }

    public Element setContent(String content) {
        this.content = content;
        children.clear();
        return this;
    }

    public String getContent() {
        return content;
    }

    public Element setAttribute(String name, String value) {
        // A null value removes the attribute instead of storing it, since a Hashtable rejects null
        // values.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
        return this;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Hashtable<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Stores the table reference without copying, as setChildren does for the list.
     */
    public void setAttributes(Hashtable<String, String> attributes) {
        this.attributes = attributes;
    }

    public Jid getAttributeAsJid(String name) {
        try {
            // Returns null when the attribute does not parse as a JID.
            return Jid.fromString(getAttribute(name));
        } catch (InvalidJidException e) {
            return null;
        }
    }

    public boolean getAttributeAsBoolean(String name) {
        String value = getAttribute(name);
        // Only "true" or "1" count as true; a missing attribute gives false.
        return "true".equals(value) || "1".equals(value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("<").append(name);
        // Attribute order follows the Hashtable's iteration order, which is not fixed.
        for (java.util.Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        // An element with neither content nor children is written self-closing, for example
        // <query/>.
        if (content == null && children.isEmpty()) {
            return out.append("/>").toString();
        }
        out.append('>');
        if (content != null) {
            out.append(escape(content));
        }
        for (Element child : children) {
            out.append(child);
        }
        return out.append("</").append(name).append('>').toString();
    }

    /**
     * The ampersand is replaced first so that the entities added afterwards are not escaped again;
     * for example a<b becomes a&lt;b.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
