/*
 * Lists the roster contacts of every account that is not disabled, leaves out the bare JIDs passed
 * in to be filtered, sorts them, and returns the caller's pick as a result intent. The contacts
 * and names lists run in parallel: names backs the adapter, so a list position indexes both. The
 * first fill happens in onServiceBound, because onUiRefresh reads connectionService. Later roster
 * changes only schedule a refresh. A tap ends the screen with one JID. With multiple set, checked
 * rows are gathered when the Invite action is chosen.
 */
package eu.pelnemex.conversations.ui;

import xmpp.Account;
import xmpp.Contact;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.pelnemex.conversations.services.XmppConnectionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Picks roster contacts for a conversation. Extras: filter_contacts (bare JIDs to leave out),
 * conversation (uuid, echoed back) and multiple. Returns RESULT_OK with conversation, multiple,
 * and contacts (bare JIDs) or contact (one bare JID). A tap picks one contact; with multiple, a
 * long press starts a selection that the Invite action returns.
 */
public class ChooseContactActivity extends XmppActivity implements XmppConnectionService.RosterListener {
	/**
	 * Holds the shown contacts in list order, so contacts.get(position) is the contact of
	 * names.get(position); both lists are rebuilt together in onUiRefresh.
	 */
	private final List<Contact> contacts = new ArrayList<>();
	private final List<String> names = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	/**
	 * Starts as an empty list so that filter.contains works when no filter_contacts extra is
	 * given; entries are compared as exact bare JID strings.
	 */
	private List<String> filter = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_contact);
		String[] filterContacts = getIntent().getStringArrayExtra("filter_contacts");
		if (filterContacts != null) {
			filter = Arrays.asList(filterContacts);
		}
		final ListView listView = (ListView) findViewById(R.id.choose_contact_list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		// The adapter is given the names list itself, so clearing and refilling names and then
		// calling notifyDataSetChanged updates the rows without a new adapter.
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A single pick sets multiple to false and puts the one bare JID under contact
				// rather than contacts.
				Intent data = resultIntent(false);
				data.putExtra("contact", contacts.get(position).getJid().toBareJid().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		if (getIntent().getBooleanExtra("multiple", false)) {
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					getMenuInflater().inflate(R.menu.multiple_contact_menu, menu);
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returning false tells the framework the action menu was not changed.
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					if (item.getItemId() != R.id.invite) {
						return false;
					}
					List<String> chosen = new ArrayList<>();
					// The array can keep positions whose value is false after a row is unchecked,
					// so only true entries count. For example, checking rows 0 and 3 and then
					// unchecking 3 gives {0: true, 3: false}, and one JID is returned.
					SparseBooleanArray checked = listView.getCheckedItemPositions();
					for (int i = 0; i < checked.size(); i++) {
						if (checked.valueAt(i)) {
							chosen.add(contacts.get(checked.keyAt(i)).getJid().toBareJid().toString());
						}
					}
					Intent data = resultIntent(true);
					// An empty selection still returns RESULT_OK with an empty array.
					data.putExtra("contacts", chosen.toArray(new String[chosen.size()]));
					setResult(RESULT_OK, data);
					finish();
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			});
		}
	}

	private Intent resultIntent(boolean multiple) {
		Intent data = new Intent();
		// The conversation uuid is passed back unchanged; it is null if the caller gave none.
		data.putExtra("conversation", getIntent().getStringExtra("conversation"));
		data.putExtra("multiple", multiple);
		return data;
	}

	@Override
	void onServiceBound() {
		onUiRefresh();
	}

	@Override
	public void onRosterChanged() {
		scheduleUiUpdate();
	}

	/** Lists the roster contacts of the enabled accounts, minus the filtered JIDs, by name. */
	@Override
	protected void onUiRefresh() {
		contacts.clear();
		for (Account account : connectionService.getAccounts()) {
			if (account.getStatus() != Account.State.DISABLED) {
				for (Contact contact : account.getRoster().getContacts()) {
					// Only true roster members count. A contact is left out when its bare JID
					// string is in the filter, so a full JID in filter_contacts matches nothing.
					if (contact.isInRoster() && !filter.contains(contact.getJid().toBareJid().toString())) {
						contacts.add(contact);
					}
				}
			}
		}
		// Sorting uses Contact's own ordering and happens before names is rebuilt, so the two
		// lists stay aligned by position.
		Collections.sort(contacts);
		names.clear();
		for (Contact contact : contacts) {
			names.add(contact.getDisplayName());
		}
		adapter.notifyDataSetChanged();
	}
}
