/*
 * Lists friend requests loaded from the database backend: blocked ones when showBlocked is set,
 * pending ones otherwise. Tapping a row opens showRequestOptions, which picks a dialog from the
 * name of the entry's first group: unblock for names starting "Blocked", accept, delete or block
 * for "Confirm" or "Request received", and resend or delete for anything else. Each action writes
 * a status string to DatabaseBackend, informs the connection service where needed, and calls
 * filterList, which rebuilds the items from the database each time.
 */
package eu.pelnemex.conversations.ui;

import xmpp.Contact;
import xmpp.ListEntry;

import database.DatabaseBackend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class PendingInviteContactActivity extends InviteSearchableListItemActivity {


    @Override
    protected void filterList(String searchString) {

        // The search string is not read. Items are cleared and refilled from the backend, so the
        // list always matches the stored requests.
        getItems().clear();
        if (showBlocked) {
            getItems().addAll(connectionService.databaseBackend.getFriendRequests(true));
        } else {
            getItems().addAll(connectionService.databaseBackend.getPendingFriendRequests());
        }

        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onUiRefresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingRequestsMode = true;

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the same item list filterList fills.
                ListEntry listEntry = getItems().get(position);
                showRequestOptions(listEntry);
            }
        });
    }

    public void showRequestOptions(final ListEntry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Friend Request");

        // The status is the first group's name, so every entry needs at least one group or get(0)
        // throws. The checks below test prefixes only, so any name beginning with "Blocked" counts
        // as blocked.
        final String status = ( entry.getGroups().get(0)).getName();

        // Held in a final local so the click handlers below can use it.
        final DatabaseBackend backend = DatabaseBackend.getInstance(getApplicationContext());

        if (status.startsWith("Blocked")) {
            builder.setTitle(entry.getDisplayName());
            builder.setMessage("Would you like to unblock?");
            builder.setNeutralButton(getString(R.string.cancel),
                    null);
            builder.setPositiveButton("Unblock",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Unblock stores "3", the same status the accept path writes, then
                            // re-adds the friend and sends status "3" to the contact.
                            backend.updateFriendStatus((xmpp.Contact) entry, "3");
                            connectionService.addFriend(entry.getJid().toBareJid().toString(),entry.getDisplayName());
                            connectionService.sendFriendStatus((xmpp.Contact) entry, "3");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Unblocked.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    // The reload runs after the toast is posted, so the list shows
                                    // the newly stored status.
                                    filterList(null);
                                }
                            });
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Returning here keeps the shared Yes button added below off the unblock dialog.
            return;

        } else if (status.startsWith("Confirm") || status.startsWith("Request received"))  {
            builder.setMessage("Would you like to accept friend request?");
            // Delete removes only the local record by bare JID; this handler calls nothing on
            // connectionService.
            builder.setNegativeButton("Delete",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            backend.removeContact(entry.getJid().toBareJid().toString());
                            filterList(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Friend Request deleted.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    });

            // Block takes the neutral slot, so this dialog has no cancel button. It stores status
            // "2" and sends the same value.
            builder.setNeutralButton("Block",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            backend.updateFriendStatus((xmpp.Contact) entry, "2");

                            connectionService.sendFriendStatus((xmpp.Contact) entry, "2");
                            filterList(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Friend request blocked.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    });


        } else {
            // Any other status gets a cancel button, a Delete button, and the shared Yes button,
            // which resends the invite.
            builder.setMessage("Your request is not accepted. Would you like to invite again?");
            builder.setNeutralButton(getString(R.string.cancel),
                    null);
            builder.setNegativeButton("Delete",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            backend.removeContact(entry.getJid().toBareJid().toString());
                            filterList(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Friend Request deleted.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    });
        }

        // One Yes button serves both non-blocked branches, and it re-tests the same prefixes to
        // choose between accept and resend.
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (status.startsWith("Confirm") || status.startsWith("Request received")) {
                            backend.updateFriendStatus((xmpp.Contact) entry, "3");

                            connectionService.addFriend(entry.getJid().toBareJid().toString(), entry.getDisplayName());
                            // Accepting sends a request with the last argument true, while the
                            // invite and resend paths pass false.
                            connectionService.sendFriendRequest(entry.getDisplayName(), entry.getJid().toBareJid(), true);
                            filterList(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Friend request accepted.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        } else {
                            // Resend keeps the stored status and does not reload the list, so the
                            // row stays as it was.
                            connectionService.sendFriendRequest(entry.getDisplayName(), entry.getJid().toBareJid(), false);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Friend request Resent.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

}
