package xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jid.Jid;

/** An account's contacts, one per bare JID. */
public class Roster {
    private final Account account;
    private final Map<Jid, Contact> contacts = new LinkedHashMap<>();

    Roster(Account account) {
        this.account = account;
    }

    /** The contact for this JID, created and added when it is not there yet. */
    public synchronized Contact getContact(Jid jid) {
        final Jid bare = jid.toBareJid();
        Contact contact = contacts.get(bare);
        if (contact == null) {
            contact = new Contact(account, bare);
            contacts.put(bare, contact);
        }
        return contact;
    }

    public synchronized List<Contact> getContacts() {
        return new ArrayList<>(contacts.values());
    }
}
