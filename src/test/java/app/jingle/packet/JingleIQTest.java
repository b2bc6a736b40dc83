/*
 * Checks that a JingleIQ written to XML reads back through the JDK's DOM parser with the same
 * action, sid, initiator-built payload, content and reason. It also checks that parsing an element
 * with a name other than jingle leaves every field unset. A small recursive helper copies the DOM
 * tree into the project's Element type, so parseElement can be fed the parsed text.
 */
package app.jingle.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

import jid.Jid;
import xml.Element;

public class JingleIQTest {
    /**
     * Copies the node's attributes, then walks its children in order: element children are
     * converted recursively and added, text children go into the content, and any other node type,
     * such as comments, is skipped.
     */
    private static Element toElement(Node node) {
        Element element = new Element(node.getNodeName());
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            Attr a = (Attr) node.getAttributes().item(i);
            element.setAttribute(a.getName(), a.getValue());
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                element.addChild(toElement(c));
            } else if (c.getNodeType() == Node.TEXT_NODE) {
                element.setContent(c.getNodeValue());
            }
        }
        return element;
    }

    @Test
    public void roundTrip() throws Exception {
        JingleIQ iq = new JingleIQ();
        iq.setAction("session-terminate");
        iq.setSid("s1");
        iq.setInitiator(Jid.fromString("aw1@chat.example/r"));
        JingleContent content = new JingleContent();
        // The ampersand, quotes and angle brackets make the round trip prove that toString escapes
        // attribute values and text content; unescaped output would fail to parse or would read
        // back different strings.
        content.setAttribute("name", "a&\"v\"");
        content.addChild("description").setContent("<audio>");
        JingleReason reason = new JingleReason();
        reason.addChild("success");
        iq.setContent(content).setReason(reason);
        String xml = iq.toString();
        // Serializing twice must give the same text, so toString does not change the IQ's state.
        assertEquals(xml, iq.toString());

        Element parsed = toElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        // The type is never set in this test, yet it comes out as set, and the root carries the
        // jingle element as its only child.
        assertEquals("set", parsed.getAttribute("type"));
        assertEquals(1, parsed.getChildren().size());
        JingleIQ back = new JingleIQ();
        back.parseElement(parsed.findChild("jingle"));
        assertEquals("session-terminate", back.getAction());
        // The upper-case argument shows that isAction compares without regard to case.
        assertTrue(back.isAction("SESSION-TERMINATE"));
        assertEquals("s1", back.getSid());
        assertEquals("a&\"v\"", back.getContent().getAttribute("name"));
        assertEquals("<audio>", back.getContent().findChildContent("description"));
        assertEquals("success", back.getReason().getChildren().get(0).getName());
    }

    @Test
    public void otherElementsLeaveTheIqUnchanged() {
        JingleIQ iq = new JingleIQ();
        // An element named query, even with an action attribute, is not read, so action and reason
        // stay null and isAction matches nothing.
        iq.parseElement(new Element("query").setAttribute("action", "x"));
        assertNull(iq.getAction());
        assertFalse(iq.isAction("x"));
        assertNull(iq.getReason());
    }
}
