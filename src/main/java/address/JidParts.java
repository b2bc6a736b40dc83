package address;

import jid.Jid;

/** The bare address and the resource of a full JID. */
public final class JidParts {
    private final Jid jid;

    public JidParts(Jid jid) {
        this.jid = jid;
    }

    public String getBare() {
        return jid.toBareJid().toString();
    }

    public String getResource() {
        return jid.getResourcepart();
    }
}
