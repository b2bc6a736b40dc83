/*
 * Writes one contact's display name, color, picture URL and app version to the Firebase roster
 * under the contact's localpart, then passes the result to RosterWriteCompleteListener.
 */
package eu.pelnemex.conversations.services;

import xmpp.Contact;

import com.google.firebase.database.DatabaseReference;

import eu.pelnemex.conversations.firebase.model.FirebaseRoster;

class RosterSyncTask implements Runnable {

    final XmppConnectionService service;
    final Contact contact;
    final String pictureUrl;

    RosterSyncTask(XmppConnectionService service, Contact contact, String pictureUrl) {
        this.service = service;
        this.contact = contact;
        this.pictureUrl = pictureUrl;
    }

    @Override
    public void run() {
        // Runs first because it may set up rosterReference; if the reference is still null
        // afterwards, the write is skipped.
        this.service.initFirebaseRoster();

        if (this.service.rosterReference == null) {
            return;
        }
        // JIDs starting with dvtalk2strangers are never written to the roster.
        if (this.contact.getJid().toString().startsWith("dvtalk2strangers")) {
            return;
        }
        String id = this.contact.getJid().getLocalpart();
        DatabaseReference ref = this.service.rosterReference.child(id);
        FirebaseRoster roster = new FirebaseRoster(this.contact.getDisplayName(), this.contact.getColor(), this.pictureUrl, this.contact.getAppVersion());

        ref.setValue(roster).addOnCompleteListener(new RosterWriteCompleteListener(this));
    }
}
