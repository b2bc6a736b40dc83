package handlers;

import android.net.Uri;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/**
 * Reads an xmpp: URI such as xmpp:user@host, xmpp:room@conference.host?join or
 * xmpp:user@host#fingerprint. The authority form xmpp://account@host/user@host names its target
 * in the path. Subclasses act on what was read.
 */
public abstract class UriHandler {
    /** The target JID as written in the URI; null when the URI has no valid one. */
    protected String uriString;
    /** The URI asks to join a room (action "join"), not to talk to a contact. */
    protected boolean isCustom;
    private Jid jid;
    private String fragment;

    public UriHandler(Uri uri) {
        if (uri == null || !"xmpp".equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        String target = uri.getSchemeSpecificPart();
        if (target.startsWith("//")) {
            final int slash = target.indexOf('/', 2);
            target = slash < 0 ? "" : target.substring(slash + 1);
        }
        final int query = target.indexOf('?');
        final String action = query < 0 ? null : target.substring(query + 1).split(";")[0];
        if (query >= 0) {
            target = target.substring(0, query);
        }
        try {
            this.jid = Jid.fromString(target);
        } catch (InvalidJidException e) {
            return;
        }
        this.uriString = target;
        this.isCustom = "join".equalsIgnoreCase(action);
        final String fragment = uri.getFragment();
        this.fragment = fragment == null || fragment.isEmpty() ? null : fragment;
    }

    public Jid getJid() {
        return jid;
    }

    /** The key fingerprint given after '#', or null. */
    public String getFragment() {
        return fragment;
    }
}
