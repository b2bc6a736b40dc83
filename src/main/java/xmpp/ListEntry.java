package xmpp;

import java.util.List;

import jid.Jid;

/** A row of the contact and conference lists. */
public interface ListEntry extends Comparable<ListEntry> {
    Jid getJid();

    String getDisplayName();

    List<Group> getGroups();
}
