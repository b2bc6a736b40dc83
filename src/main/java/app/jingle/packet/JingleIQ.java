/*
 * Models a Jingle IQ. The action, sid and initiator are written straight onto one held <jingle/>
 * element, while content and reason are kept as separate fields. parseElement fills these from an
 * incoming <jingle/> element. toString rebuilds that element's children from the fields, makes it
 * the IQ's only child, sets the IQ type to set, and then serializes.
 */
package app.jingle.packet;

import jid.Jid;
import stanzas.IqPacket;
import xml.Element;

public class JingleIQ extends IqPacket {
    Element jingleElement = new Element("jingle");

    JingleContent content;
    JingleReason reason;

    public JingleIQ() {
        this.content = null;
        this.reason = null;
    }

    // Rebuilds the single <jingle/> child from the current content and reason.
    private void prepareElement() {
        children.clear();
        jingleElement.clearChildren();
        jingleElement.setAttribute("xmlns","urn:xmpp:jingle:1");
        if(content != null) {
            jingleElement.addChild(content);
        }
        if(reason != null) {
            jingleElement.addChild(reason);
        }
        children.add(jingleElement);
        this.setIqAttribute("type", "set");

    }
    public String getAction() {
        return jingleElement.getAttribute("action");
    }

    /**
     * Creates an empty content on the first call and keeps it, so this never returns null. Later
     * calls and toString then use that same object.
     */
    public JingleContent getContent() {
        if(content == null) {
            content = new JingleContent();
        }

        return content;
    }

    public JingleReason getReason() {
        return reason;
    }
    public String getSid() {
        return jingleElement.getAttribute("sid");
    }

    /**
     * The comparison ignores case. It returns false when getAction returns null, and a null
     * argument would throw.
     */
    public boolean isAction(final String action){
        return action.equalsIgnoreCase(this.getAction());
    }

    public void setAction(String action) {
        jingleElement.setAttribute("action",action);
    }

    public JingleIQ setContent(JingleContent _content) {
        this.content = _content;
        return this;
    }
    public void setInitiator(Jid initiator) {
        jingleElement.setAttribute("initiator",initiator.toString());

    }

    public JingleIQ setReason(JingleReason reason) {
        this.reason = reason;
        return this;
    }

    public void setSid(String sid) {
        jingleElement.setAttribute("sid",sid);
    }

    @Override
    public Element parseElement(Element element) {
        // Any element not named jingle is ignored. Content and reason are copied into new objects.
        // A field whose child is absent keeps its earlier value.
        if ("jingle".equals(element.getName())) {
            Element _content = element.findChild("content");
            if(_content !=null){
                content = new JingleContent();
                content.setChildren( _content.getChildren());
                content.setAttributes(_content.getAttributes());
            }
            Element _reason = element.findChild("reason");
            if(_reason != null) {
                reason = new JingleReason();
                reason.setChildren(_reason.getChildren());
                reason.setAttributes(_reason.getAttributes());
            }
            jingleElement.setAttributes(element.getAttributes());
        }
        return element;
    }
    @Override
    public String toString(){
        // Rebuilding here means content or reason set after construction still appear in the
        // output. Each call also resets the IQ's children and type.
        prepareElement();
        return super.toString();
    }
}
