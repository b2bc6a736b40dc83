/*
 * Adds an account from a typed JID and password. The input is checked in a fixed order: the JID
 * must parse, it must have a local part, it must not already be an account, and the password must
 * be non-empty. Only then is the account stored, added to the service's account list and
 * connected, after which the screen closes.
 */
package eu.pelnemex.conversations.ui;

import jid.Jid;
import xmpp.Account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

/**
 * Adds an account from its JID and password: it is stored enabled, joins the service's accounts
 * and connects, as the service does for the account registered at sign-in.
 */
public class EditAccountActivity extends XmppActivity {
	private EditText accountJid;
	private EditText password;
	private Button save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_account);
		accountJid = (EditText) findViewById(R.id.account_jid);
		password = (EditText) findViewById(R.id.account_password);
		save = (Button) findViewById(R.id.save_account);
		// Save stays disabled until onServiceBound, because addAccount reads connectionService.
		save.setEnabled(false);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAccount();
			}
		});
	}

	private void addAccount() {
		final Jid jid;
		try {
			jid = Jid.fromString(accountJid.getText().toString().trim());
		} catch (final InvalidJidException e) {
			accountJid.setError(getString(R.string.invalid_jid));
			return;
		}
		// A JID that parses but has no local part, such as a bare domain, is rejected with the
		// same invalid-JID error.
		if (jid.getLocalpart() == null) {
			accountJid.setError(getString(R.string.invalid_jid));
			return;
		}
		if (connectionService.findAccount(jid) != null) {
			accountJid.setError(getString(R.string.edit_account_exists));
			return;
		}
		if (password.getText().length() == 0) {
			password.setError(getString(R.string.edit_account_password_missing));
			return;
		}
		Account account = new Account(jid, password.getText().toString());
		account.setOption(Account.OPTION_ENABLED, true);
		// The account is written to the database, then added to the in-memory list, then
		// connected; each error path returns before any of these steps.
		connectionService.databaseBackend.createAccount(account);
		connectionService.getAccounts().add(account);
		connectionService.reconnectAccount(account);
		finish();
	}

	@Override
	void onServiceBound() {
		save.setEnabled(true);
	}

	@Override
	protected void onUiRefresh() {
	}
}
