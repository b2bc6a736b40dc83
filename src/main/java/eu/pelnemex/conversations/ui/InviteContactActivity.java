/*
 * Lists contacts that can be sent a friend request, using the item list and adapter inherited from
 * the base searchable list activity. filterList removes contacts that are already friends or have
 * a pending request on every account that is not disabled. A single tap asks for confirmation and
 * sends one request. When the launching intent sets "multiple", a modal multi-select action mode
 * gathers contacts into selectedContacts and sends them all at once. Both paths store status "0"
 * for each contact in DatabaseBackend, send the request through connectionService, drop the
 * contact from the items and refresh; they show the login dialog instead for a contact on the
 * abc.com domain or when no USER_NAME preference is stored.
 */
package eu.pelnemex.conversations.ui;

import xmpp.Account;
import xmpp.Contact;
import xmpp.ListEntry;

import database.DatabaseBackend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteContactActivity extends InviteSearchableListItemActivity {

    private Set<String> seenContacts;
    /**
     * Contacts checked in the current action mode. It stays null until onCreateActionMode builds a
     * new set, and each new mode starts with an empty set, so a selection never carries over
     * between modes.
     */
    private Set<xmpp.Contact> selectedContacts;


    /**
     * Confirms a single invite. The database update, the send and the list removal all happen in
     * the Yes handler, so cancelling changes nothing.
     */
    private void showFriendRequestDialog(final xmpp.Contact contact) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Friend request");
        alertDialogBuilder.setMessage("Do you want to send friend request?");
        alertDialogBuilder.setNeutralButton(getString(R.string.cancel),
                null);

        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(getApplicationContext(), "Friend request sent.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });

                        // Status "0" is the same value the bulk path writes for each contact, and
                        // it is stored before the request is sent.
                        DatabaseBackend.getInstance(getApplicationContext())
                                .updateFriendStatus(contact, "0");
                        connectionService.sendFriendRequest(contact.getDisplayName(), contact.getJid().toBareJid(),false);
                        // Removing by equality drops the contact from the shown items at once,
                        // without waiting for filterList to run again.
                        getItems().remove(contact);
                        refreshList();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Copies the set into a list so the bulk handler can index it. The order follows HashSet
     * iteration, so requests go out in no fixed order.
     */
    private List<Contact> getSelectedContacts() {
        List<Contact> ret = new ArrayList<>();
        for (Contact c : this.selectedContacts) {
            ret.add(c);
        }
        return ret;
    }

    @Override
    public void onUiRefresh() {

    }

    /**
     * searchString is not read; this override only removes entries from the items already loaded,
     * then tells the adapter.
     */
    @Override
    protected void filterList(String searchString) {
        // An empty item list skips the account walk but still reaches the adapter notification
        // below.
        if (getItems().size() > 0) {
            for (Account a : connectionService.getAccounts()) {
                // Contacts of disabled accounts are not checked, so their friends or pending
                // contacts stay in the list if present.
                if ((a.getStatus() != Account.State.DISABLED)) {
                    // contacts that are already friends or pending are not offered for invitation
                    for (Contact c : a.getRoster().getContacts()) {
                        if (c.isFriend() || c.hasPendingRequest()) {
                            getItems().remove(c);
                        }
                    }
                }
            }
        }

        getAdapter().notifyDataSetChanged();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        seenContacts = new HashSet<>();

        // Without the "multiple" extra (default false) only the single-tap listener further down
        // is installed.
        if (getIntent().getBooleanExtra("multiple", false)) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked) {
                    // The cast assumes the item at every checked position is a Contact.
                    Contact selectedContact = (Contact) getItems().get(position);
                    if (checked) {
                        selectedContacts.add(selectedContact);
                    } else {
                        selectedContacts.remove(selectedContact);
                    }
                    int size = selectedContacts.size();
                    MenuItem menuItem = mode.getMenu().findItem(R.id.action_contacts_selected);
                    // The invite action's title is reset to "Invite" on every check change,
                    // whatever the number selected.
                    menuItem.setTitle("Invite");
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Hides the soft keyboard opened for the search field before the selection
                    // menu is inflated.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getSearchEditText().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    getMenuInflater().inflate(R.menu.invite_multiple, menu);
                    // A new set per action mode is what keeps checks from an earlier mode out of
                    // this one.
                    selectedContacts = new HashSet<>();
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_contacts_selected:

                            List<Contact> contacts = getSelectedContacts();
                            // The domain test looks at every selected contact, as a single tap does.
                            // An empty selection still falls to the USER_NAME check. Either
                            // condition sends no requests.
                            boolean restricted = false;
                            for (Contact c : contacts) {
                                restricted |= c.getJid().getDomainpart().equals("abc.com");
                            }
                            if (restricted || (getPreferences().getString("USER_NAME",null) == null)){
                                showFacebookLoginDialog();
                                // Returning false leaves the action mode and the checked contacts
                                // in place behind the login dialog.
                                return false;
                            }

                            DatabaseBackend backend = DatabaseBackend.getInstance(getApplicationContext());
                            // Each contact is marked, sent and removed in turn; with three
                            // selected, three requests go out before the single toast below.
                            for (int i = 0; i < contacts.size(); i++) {
                                Contact c = contacts.get(i);
                                backend.updateFriendStatus(c, "0");
                                connectionService.sendFriendRequest(c.getDisplayName(), c.getJid().toBareJid(),false);
                                // Removing from the items inside this loop is possible because the
                                // loop walks contacts, a separate copy, not getItems().
                                getItems().remove(c);

                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Friend requests sent.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });

                            refreshList();
                            // Finishing the mode clears the checks and closes the selection bar
                            // after the list is refreshed.
                            mode.finish();
                            return true;
                        default:
                            break;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }
            });
        }


        // The single-tap listener is installed in both modes.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getSearchEditText().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                ListEntry listEntry = getItems().get(position);
                // Only a contact outside abc.com, with USER_NAME stored, gets the request dialog;
                // anything else gets the login dialog. The cast on the next line assumes every
                // entry is a Contact.
                if (!listEntry.getJid().getDomainpart().equals("abc.com") && (getPreferences().getString("USER_NAME",null) != null) ) {
                    showFriendRequestDialog((xmpp.Contact) listEntry);
                } else {
                    showFacebookLoginDialog();
                }
            }
        });

    }

    /**
     * Overrides the base login prompt. Only the Login button acts, by calling openLogin; cancel
     * just closes the dialog.
     */
    @Override
    public void showFacebookLoginDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Login");
        alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialogBuilder.setMessage("You need Facebook login to continue chat/call.");
        alertDialogBuilder.setNeutralButton(getString(R.string.cancel),
                null);

        alertDialogBuilder.setPositiveButton("Login",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openLogin();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
