package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.OutgoingCallActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import xmpp.Account;
import xmpp.Message;
import xmpp.Session;

/**
 * The chats screen. Without a conversationUuid extra it lists the service's open sessions; with one
 * it shows that session's stored messages and a field that sends through XmppConnectionService.
 * Arriving messages reach it through the service's conversation and message listener slots.
 */
public class ConversationActivity extends XmppActivity
		implements XmppConnectionService.ConversationListener, XmppConnectionService.MessageListener {

	private ListView conversationsList;
	private View conversationPanel;
	private EditText textInput;
	private ArrayAdapter<Session> conversationAdapter;
	private ArrayAdapter<Message> messageAdapter;
	/** The open chat; null while the list shows. */
	private Session selected;
	/** The intent is applied once the service is bound. */
	private boolean intentPending = true;

	/** Rows of Android's two-line item; bind fills both lines. */
	private abstract class TwoLineAdapter<T> extends ArrayAdapter<T> {
		TwoLineAdapter() {
			super(ConversationActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			bind(getItem(position), (TextView) view.findViewById(android.R.id.text1), (TextView) view.findViewById(android.R.id.text2));
			return view;
		}

		abstract void bind(T item, TextView first, TextView second);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		conversationsList = (ListView) findViewById(R.id.conversations_list);
		conversationPanel = findViewById(R.id.conversation_panel);
		textInput = (EditText) findViewById(R.id.textinput);
		conversationAdapter = new TwoLineAdapter<Session>() {
			@Override
			void bind(Session session, TextView name, TextView last) {
				List<Message> messages = connectionService.databaseBackend.getMessages(session);
				name.setText(session.getName());
				last.setText(messages.isEmpty() ? "" : messages.get(messages.size() - 1).getBody());
			}
		};
		messageAdapter = new TwoLineAdapter<Message>() {
			@Override
			void bind(Message message, TextView sender, TextView body) {
				// status 0 is a received message
				sender.setText(message.getStatus() == 0 ? selected.getName() : getString(R.string.conversation_me));
				body.setText(message.getBody());
			}
		};
		conversationsList.setAdapter(conversationAdapter);
		((ListView) findViewById(R.id.messages_view)).setAdapter(messageAdapter);
		conversationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showConversation(conversationAdapter.getItem(position));
			}
		});
		findViewById(R.id.textSendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		intentPending = true;
		if (serviceBound) {
			processIntent();
		}
	}

	@Override
	void onServiceBound() {
		// An invite chosen while the service was unbound is sent now.
		if (pendingInvite != null) {
			pendingInvite.send(this);
			pendingInvite = null;
		}
		if (intentPending) {
			processIntent();
		} else {
			onUiRefresh();
		}
	}

	/** Opens the chat named by conversationUuid, as a private message with nick when pm is set; else the list. */
	private void processIntent() {
		intentPending = false;
		Intent intent = getIntent();
		String uuid = intent.getStringExtra("conversationUuid");
		Session session = uuid == null ? null : connectionService.findConversationByUuid(uuid);
		if (session == null) {
			showList();
			return;
		}
		String nick = intent.getStringExtra("nick");
		if (nick != null && intent.getBooleanExtra("pm", false)) {
			try {
				session.setNextCounterpart(Jid.fromParts(session.getJid().getLocalpart(), session.getJid().getDomainpart(), nick));
			} catch (InvalidJidException e) {
				session.setNextCounterpart(null);
			}
		}
		String text = intent.getStringExtra("text");
		if (text != null) {
			textInput.setText(text);
			intent.removeExtra("text");
		}
		showConversation(session);
	}

	private void showList() {
		selected = null;
		getIntent().removeExtra("conversationUuid");
		conversationPanel.setVisibility(View.GONE);
		conversationsList.setVisibility(View.VISIBLE);
		setTitle(R.string.conversation_title);
		hideKeyboard();
		onUiRefresh();
	}

	private void showConversation(Session session) {
		selected = session;
		getIntent().putExtra("conversationUuid", session.getUuid());
		conversationsList.setVisibility(View.GONE);
		conversationPanel.setVisibility(View.VISIBLE);
		setTitle(session.getName());
		onUiRefresh();
	}

	private void sendMessage() {
		final String body = textInput.getText().toString();
		if (selected == null || !serviceBound || body.trim().length() == 0) {
			return;
		}
		final Session session = selected;
		final Jid to = session.getNextCounterpart() != null ? session.getNextCounterpart() : session.getJid();
		final XmppConnectionService service = connectionService;
		// The connection writes to its socket, which Android does not allow on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.sendMessage(session.getAccount(), to, body);
			}
		}).start();
		// Stored as sent (status 2); the service then refreshes this screen.
		service.markMessage(new Message(session, body), 2);
		textInput.setText("");
	}

	@Override
	protected void onUiRefresh() {
		if (!serviceBound) {
			return;
		}
		if (selected != null) {
			// The open chat's messages count as read.
			connectionService.databaseBackend.markMessagesRead(selected);
			messageAdapter.clear();
			messageAdapter.addAll(connectionService.databaseBackend.getMessages(selected));
		} else {
			conversationAdapter.clear();
			conversationAdapter.addAll(connectionService.getConversations());
		}
		invalidateOptionsMenu();
	}

	@Override
	public void onConversationUpdate() {
		scheduleUiUpdate();
	}

	@Override
	public void onMessageReceived(Account account, Jid from, String body) {
		// The service has already opened a chat for a new sender.
		scheduleUiUpdate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conversations, menu);
		MenuItem unread = menu.findItem(R.id.menu_notification);
		// The badge goes on this item's own copy of the shared icon.
		unread.getIcon().mutate();
		updateBadgeMenuItem(unread, getApplicationContext());
		menu.findItem(R.id.action_start_conversation).setVisible(selected == null);
		menu.findItem(R.id.action_invite).setVisible(selected != null);
		menu.findItem(R.id.action_call).setVisible(selected != null && selected.getMode() != Session.MODE_MULTI);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_start_conversation) {
			startActivity(new Intent(this, StartConversationActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_call) {
			startActivity(new Intent(this, OutgoingCallActivity.class)
					.putExtra("remoteJid", selected.getJid().toBareJid().toString()).putExtra("remoteName", selected.getName()));
			return true;
		} else if (item.getItemId() == R.id.action_invite) {
			chooseContacts(selected);
			return true;
		} else if (item.getItemId() == R.id.menu_notification
				|| (item.getItemId() == android.R.id.home && selected != null)) {
			showList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (selected != null) {
			showList();
		} else {
			super.onBackPressed();
		}
	}
}
