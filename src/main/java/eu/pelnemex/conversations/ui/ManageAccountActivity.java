/*
 * Shows every account the connection service holds and lets the user enable, disable, delete or
 * open them, or pick a client certificate. The accounts list is shared with the AccountAdapter and
 * reloaded in place by onServiceBound and onUiRefresh, so the adapter keeps its reference;
 * onUiRefresh and the readers take the list's lock. Opening the context menu on a row stores that
 * row's account in selectedAccount, which the menu handlers and onActivityResult then act on, so
 * they rely on the menu having been shown first. The options menu hides enable-all or disable-all
 * when no account would change, and onUiRefresh invalidates it after each reload.
 */
package eu.pelnemex.conversations.ui;

import xmpp.Account;

import adapters.AccountAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.pelnemex.conversations.services.XmppConnectionService;

import java.util.ArrayList;
import java.util.List;

public class ManageAccountActivity extends XmppActivity implements
		XmppConnectionService.OnAccountUpdate, KeyChainAliasCallback {
	protected AccountAdapter adapter;
	/**
	 * Null until a context menu opens, and set back to null after a confirmed delete.
	 */
	protected Account selectedAccount = null;
	protected ListView accountList;
	/**
	 * Final, so the adapter built in onCreate always sees the same list; its contents are swapped
	 * with clear and addAll rather than by reassignment.
	 */
	protected final List<Account> accounts = new ArrayList<>();

	/**
	 * True as soon as any account is not enabled. An empty list gives false, so the enable-all
	 * item stays hidden.
	 */
	private boolean anyAccountDisabled() {
		synchronized (this.accounts) {
			for (Account account : this.accounts) {
				if (!account.isOptionSet(Account.OPTION_ENABLED)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when at least one account is enabled. An empty list gives false, which hides
	 * disable-all.
	 */
	private boolean anyAccountEnabled() {
		synchronized (this.accounts) {
			for (Account account : this.accounts) {
				if (account.isOptionSet(Account.OPTION_ENABLED)) {
					return true;
				}
			}
		}
		return false;
	}

	private void chooseCertificate() {
		// Opens the system key chooser with no filter on key type, issuer, host or port (-1) and
		// no preselected alias; the choice is delivered to alias below.
		KeyChain.choosePrivateKeyAlias(this, this, null, null, null, -1, null);
	}

	@Override
	public void alias(final String alias) {
	}

	private void confirmDeleteAccount(final Account account) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.mgmt_account_are_you_sure));
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage(getString(R.string.mgmt_account_delete_confirm_text));
		builder.setPositiveButton(getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The account is deleted only from the positive button; cancel leaves
						// everything as it was.
						connectionService.deleteAccount(account);
						selectedAccount = null;
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	/**
	 * OPTION_ENABLED is the flag this method sets and disableAccount clears. updateAccount passes the
	 * change to the service.
	 */
	private void enableAccount(final Account account) {
		account.setOption(Account.OPTION_ENABLED, true);
		connectionService.updateAccount(account);
	}

	/**
	 * Targets are collected under the lock and enabled outside it, so the service calls run
	 * without holding the lock. The loop walks a private copy, so a reload of accounts during the
	 * updates cannot disturb it. With A enabled and B disabled, only B is collected and enabled.
	 */
	private void enableAllAccounts() {
		final List<Account> toEnable = new ArrayList<>();

		synchronized (this.accounts) {
			for (final Account account : this.accounts)
				if (!account.isOptionSet(Account.OPTION_ENABLED))
					toEnable.add(account);
		}
		for (final Account account : toEnable)
			enableAccount(account);
	}

	private void disableAccount(final Account account) {
		account.setOption(Account.OPTION_ENABLED, false);
		connectionService.updateAccount(account);
	}

	/**
	 * Same copy-then-act order as enableAllAccounts, collecting only accounts that are enabled.
	 */
	private void disableAllAccounts() {
		List<Account> toDisable = new ArrayList<>();
		synchronized (this.accounts) {
			for (Account account : this.accounts)
				if (account.isOptionSet(Account.OPTION_ENABLED))
					toDisable.add(account);
		}
		for (Account account : toDisable)
			disableAccount(account);
	}

	private void publishProfilePicture(Account account) {
		Intent startPublishProfilePicture = new Intent(getApplicationContext(), PublishProfilePictureActivity.class);
		startPublishProfilePicture.putExtra("account", account.getJid().toString());
		startActivity(startPublishProfilePicture);
	}

	private void openAccountDetails(Account account) {
		// If the service is not ready it is bound instead, and this call does not connect the
		// account; onServiceBound only reloads the list.
		if (isServiceReady()) {
			connectAccount(account, null);
		} else {
			bindConnectionService();
		}
	}

	@Override
	void onServiceBound() {
		// Replaces the shared list's contents and notifies the adapter, without taking the lock
		// that onUiRefresh uses.
		accounts.clear();
		accounts.addAll(connectionService.getAccounts());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackendConnected() {
		scheduleUiUpdate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result with request code 257 reconnects, and it acts on
		// selectedAccount, the account last picked from the context menu.
		if (resultCode == RESULT_OK) {
			if (requestCode == 257) {
				connectAccount(selectedAccount, null);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each branch acts on selectedAccount; ids not matched here fall through to the
		// superclass.
		if (item.getItemId() == R.id.mgmt_account_publish_avatar) {
			publishProfilePicture(selectedAccount);
			return true;
		}
		if (item.getItemId() == R.id.mgmt_account_enable) {
			enableAccount(selectedAccount);
			return true;
		}
		if (item.getItemId() == R.id.mgmt_account_disable) {
			disableAccount(selectedAccount);
			return true;
		}
		if (item.getItemId() == R.id.mgmt_account_delete) {
			confirmDeleteAccount(selectedAccount);
			return true;
		}
		if (item.getItemId() == R.id.mgmt_account_details) {
			openAccountDetails(selectedAccount);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_accounts);
		accountList = (ListView) findViewById(R.id.account_list);
		adapter = new AccountAdapter(this, accounts);
		accountList.setAdapter(adapter);
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openAccount(accounts.get(position));
			}
		});
		registerForContextMenu(accountList);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.manageaccounts_context, menu);
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The long-pressed row's position picks the account that later item selections act on.
		selectedAccount = accounts.get(acmi.position);

		// An enabled account hides enable, and a disabled one hides disable, so only the
		// state-changing action shows.
		if (selectedAccount.isOptionSet(Account.OPTION_ENABLED)) {
			menu.findItem(R.id.mgmt_account_enable).setVisible(false);

			menu.findItem(R.id.mgmt_account_details).setVisible(false);

			menu.findItem(R.id.mgmt_account_publish_avatar).setVisible(false);
		} else {
			menu.findItem(R.id.mgmt_account_disable).setVisible(false);
			menu.findItem(R.id.mgmt_account_details).setVisible(true);
		}
		menu.setHeaderTitle(selectedAccount.getJid().toBareJid().toString());

		// These calls run after the branch, so details and publish-avatar end hidden for every
		// account; for a disabled account the branch shows details, then this line hides it again.
		menu.findItem(R.id.mgmt_account_details).setVisible(false);
		menu.findItem(R.id.mgmt_account_publish_avatar).setVisible(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manageaccounts, menu);
		MenuItem action_disable_all = menu.findItem(R.id.action_disable_all);
		MenuItem action_add_account = menu.findItem(R.id.action_add_account);
		MenuItem action_trustkey = menu.findItem(R.id.action_trustkey);

		// With every account enabled, enable-all is hidden; with none enabled, disable-all is
		// hidden; an empty list hides both.
		if (!anyAccountEnabled()) {
			action_disable_all.setVisible(false);
		}
		MenuItem item = menu.findItem(R.id.action_enable_all);
		if (!anyAccountDisabled()) {
			item.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onNavigateUp() {
		// With no conversations, up goes to StartConversationActivity with the back stack above it
		// cleared and no animation, and this activity finishes; otherwise normal up navigation
		// runs.
		if (connectionService.getConversations().size() == 0) {
			Intent intent = new Intent(this, StartConversationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			return true;
		} else {
			return super.onNavigateUp();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_account) {
			Intent intent = new Intent(getApplicationContext(),
					EditAccountActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.action_enable_all) {
			enableAllAccounts();
		} else if (item.getItemId() == R.id.action_disable_all) {
			disableAllAccounts();
		} else if (item.getItemId() == R.id.action_trustkey) {
			chooseCertificate();
		}
		// The superclass is called even for items handled above, and its return value is the
		// result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUiRefresh() {

		synchronized (this.accounts) {
			accounts.clear();
			this.accounts.addAll(connectionService.getAccounts());
		}
		// Rebuilding the options menu reruns onCreateOptionsMenu, so enable-all and disable-all
		// visibility follows the reloaded accounts.
		invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}

}
