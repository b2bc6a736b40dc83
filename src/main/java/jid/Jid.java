/*
 * Parses and validates local@domain/resource strings into immutable JIDs whose equality and hash
 * follow their text form, with the domain lowercased. fromString splits the text and hands the
 * parts to fromParts, which checks each part with check before building the JID.
 */
package jid;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

/** An XMPP address, local@domain/resource; the local part and the resource are optional. */
public final class Jid {
    private final String localpart;
    private final String domainpart;
    private final String resourcepart;

    private Jid(String localpart, String domainpart, String resourcepart) {
        this.localpart = localpart;
        this.domainpart = domainpart;
        this.resourcepart = resourcepart;
    }

    public static Jid fromString(final String jid) throws InvalidJidException {
        if (jid == null) {
            throw new InvalidJidException("null JID");
        }
        // The first '/' starts the resource, so a resource may itself contain '/'; for example
        // "a@b/x/y" gives resource "x/y".
        final int slash = jid.indexOf('/');
        final String bare = slash < 0 ? jid : jid.substring(0, slash);
        final String resource = slash < 0 ? null : jid.substring(slash + 1);
        // The last '@' of the bare part splits it; with none, at is -1 and the whole bare part
        // becomes the domain.
        final int at = bare.lastIndexOf('@');
        return fromParts(at < 0 ? null : bare.substring(0, at), bare.substring(at + 1), resource);
    }

    public static Jid fromParts(String localpart, String domainpart, String resourcepart) throws InvalidJidException {
        check(localpart, "local part", "@/\"&'<>: ");
        check(resourcepart, "resource", "");
        // A null domain becomes "", which the length check rejects, so every JID has a domain.
        check(domainpart == null ? "" : domainpart, "domain", "@/ ");
        return new Jid(localpart, domainpart.toLowerCase(java.util.Locale.US), resourcepart);
    }

    private static void check(String part, String what, String forbidden) throws InvalidJidException {
        if (part == null) {
            return;
        }
        // Null parts are optional and pass; a present part needs 1 to 1023 characters, so "a@b/"
        // fails on its empty resource.
        if (part.isEmpty() || part.length() > 1023) {
            throw new InvalidJidException("invalid " + what + " length");
        }
        for (char c : forbidden.toCharArray()) {
            if (part.indexOf(c) >= 0) {
                throw new InvalidJidException("invalid character in " + what + ": " + c);
            }
        }
    }

    public Jid toBareJid() {
        return resourcepart == null ? this : new Jid(localpart, domainpart, null);
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomainpart() {
        return domainpart;
    }

    public String getResourcepart() {
        return resourcepart;
    }

    public boolean isDomainJid() {
        return localpart == null;
    }

    @Override
    public String toString() {
        return (localpart == null ? "" : localpart + "@") + domainpart
                + (resourcepart == null ? "" : "/" + resourcepart);
    }

    @Override
    public boolean equals(Object o) {
        // Domains are stored lowercased, so "u@HOST" equals "u@host", while local parts and
        // resources compare case-sensitively.
        return o instanceof Jid && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
