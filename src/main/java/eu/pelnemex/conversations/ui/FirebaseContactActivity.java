/*
 * Shows the inherited searchable user list and sends friend requests, either for one contact by
 * tapping its row or for several through a multi-select action mode that exists only when the
 * intent's "multiple" extra is true. Both paths first check the contact's domain and whether a
 * "USER_NAME" preference is stored, and show the login dialog instead of sending if either check
 * fails. Sending sets the contact's friend status to "0" in the database, asks the connection
 * service to send the request by display name and bare JID, removes the contact from getUsers and
 * calls prepareSearch so the list stops offering it.
 */
package eu.pelnemex.conversations.ui;

import database.DatabaseBackend;
import xmpp.Contact;
import xmpp.ListEntry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirebaseContactActivity extends
		FirebaseContactSearchableListItemActivity {

	/**
	 * Stays null until onCreateActionMode creates it, so the checked-state callback and
	 * getSelectedContacts rely on the action mode having started.
	 */
	private Set<Contact> selectedContacts;
	private Set<String> contactIds;

	/**
	 * Nothing is sent until the user presses Yes; Cancel only closes the dialog.
	 */
	private void sendFriendRequest(final Contact contact) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Friend request");
		alertDialog.setMessage("Do you want to send friend request?");
		alertDialog.setNeutralButton(getString(R.string.cancel), null);
		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
							
								Toast.makeText(getApplicationContext(),
										"Friend request sent.", Toast.LENGTH_SHORT).show();
							}
						});
						final DatabaseBackend db = DatabaseBackend
								.getInstance(getApplicationContext());
						db.updateFriendStatus(contact, "0");
						connectionService.sendFriendRequest(contact.getDisplayName(), contact.getJid().toBareJid(),
								false);
						// Removing before prepareSearch means the rebuilt list no longer contains
						// the contact that was just asked.
						getUsers().remove(contact);
						prepareSearch();
					}
				});
		alertDialog.create().show();
	}

	/**
	 * The list follows HashSet iteration order, not list positions, and is empty when nothing is
	 * checked.
	 */
	private List<Contact> getSelectedContacts() {
		List<Contact> contacts = new ArrayList<Contact>();
		for (Contact selectedContact : selectedContacts) {
			contacts.add(selectedContact);
		}
		return contacts;
	}

	@Override
	public void showFacebookLoginDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Login");
		alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
		alertDialog
				.setMessage("You need Facebook login to continue chat/call.");
		alertDialog.setNeutralButton(getString(R.string.cancel), null);
		alertDialog.setPositiveButton("Login",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openLogin();
					}
				});
		alertDialog.create().show();

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactIds = new HashSet<String>();

		// The extra defaults to false, so without it only the single-tap listener below sends
		// requests.
		if (getIntent().getBooleanExtra("multiple", false)) {
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			getListView().setMultiChoiceModeListener(
					new AbsListView.MultiChoiceModeListener() {

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {
							int id = item.getItemId();
							if (id == R.id.invite) {
								List<Contact> contacts = getSelectedContacts();
								
								// The domain check looks at every selected contact, as a single tap
								// does. Returning false leaves the action mode open.
								boolean restricted = false;
								for (Contact contact : contacts) {
									restricted |= contact.getJid().getDomainpart().equals("abc.com");
								}
								// One restricted contact or a missing user name blocks the whole
								// batch, so no request is sent for any selected contact.
								if (restricted
										|| (getPreferences().getString(
												"USER_NAME", null) == null)) {
									showFacebookLoginDialog();
									return false;
								}
								
								final DatabaseBackend db = DatabaseBackend
										.getInstance(getApplicationContext());
								// Each contact goes through the same steps as a single send, but
								// the toast below is shown once for the batch.
								for (int i = 0; i < contacts.size(); i++) {
									Contact contact = contacts.get(i);									
									db.updateFriendStatus(contact, "0");
									connectionService.sendFriendRequest(
											contact.getDisplayName(), contact.getJid().toBareJid(),
											false);									
									getUsers().remove(contact);
								}
								
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
									
										Toast.makeText(getApplicationContext(),
												"Friend requests sent.", Toast.LENGTH_SHORT).show();
									}
								});

								prepareSearch();
								// Finishing the mode closes the action bar, so the next selection
								// starts a new mode.
								mode.finish();
								return true;
							} else {
								return false;
							}
						}

						@Override
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {
							MenuInflater inflater = getMenuInflater();
							inflater.inflate(R.menu.multiple_contact_menu, menu);
							// A new set for each mode, so checks from an earlier mode do not carry
							// over.
							selectedContacts = new HashSet<Contact>();
							return true;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {

						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {
							// False tells the framework the menu was not changed.
							return false;
						}

						@Override
						public void onItemCheckedStateChanged(ActionMode mode,
								int position, long id, boolean checked) {
							// The position indexes getUsers directly and casts to Contact;
							// checking and then unchecking position 2 adds and removes the same
							// object.
							Contact contact = (Contact) getUsers().get(position);
							if (checked) {
								selectedContacts.add(contact);
							} else {
								selectedContacts.remove(contact);
							}
							int selectionSize = selectedContacts.size();

							MenuItem item = mode.getMenu().findItem(R.id.invite);
							// The title is set back to "Invite" on every check change, whatever
							// the count.
							item.setTitle("Invite");
						}
					});
		}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single-tap path: the same domain and user-name checks as the batch, then a
				// confirming dialog.
				ListEntry contact = getUsers().get(position);
				String domain = contact.getJid()
						.getDomainpart();
				if (domain.equals("abc.com") || (getPreferences().getString(
						"USER_NAME", null) == null)) {
					showFacebookLoginDialog();
					return;
				}
				sendFriendRequest((Contact)contact);

			}
		});
	}

	@Override
	protected void runSearch(String query) {
		// The query is not used; this only tells the adapter to redraw its current data.
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onUiRefresh() {

	}

}
