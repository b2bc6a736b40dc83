/*
 * Base activity for the app's chat screens. It binds to XmppConnectionService in onStart and
 * unbinds in onStop, registering the subclass for each service listener interface it implements
 * and calling onServiceBound whenever the service is available. Static fields hold process-wide
 * state that every instance shares: the Firebase Realtime Database presence record (set up from
 * onCreate, cleared by goOffline), ad consent, interstitial and rewarded ads, and the reward
 * counter persisted under "p_rewards". Runtime permissions are grouped by request codes 8954 to
 * 8958, and hasPermissionsFor, requestMissingPermissions and onRequestPermissionsResult share that
 * mapping. Avatar loading links each ImageView to its background task through a placeholder
 * drawable, so a stale load can be found and cancelled.
 */
package eu.pelnemex.conversations.ui;

import address.JidParts;
import avatar.AvatarLoader;
import avatar.DataStore;
import app.dialog.BadgeUtils;
import app.ui.ResultCallback;
import crypto.FingerprintStore;
import database.DatabaseBackend;
import jid.Jid;
import listeners.BackgroundListener;
import listeners.ServiceListener;
import utils.FingerprintFormat;
import utils.MediaSetup;
import xmpp.Account;
import xmpp.AvatarKey;
import xmpp.Contact;
import xmpp.MucOptions;
import xmpp.ResourceChoices;
import xmpp.Session;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nortavo.videocalling.FirstActivity;
import com.nortavo.videocalling.LoginActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.AnalyticsApplication;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

/**
 * Implements OnUserEarnedRewardListener so that the activity itself can be passed to
 * RewardedAd.show, which reports earned rewards back through onUserEarnedReward.
 */
public abstract class XmppActivity extends Activity implements OnUserEarnedRewardListener {
	/**
	 * Assigned in onServiceConnected and null before the first bind. Methods such as getDataStore,
	 * getAvatarLoader and loadAvatar dereference it without a check, so they must run only after
	 * onServiceBound.
	 */
	public XmppConnectionService connectionService;
	/**
	 * True from onServiceConnected until onStop, onServiceDisconnected or the restart button of
	 * the key dialog clears it. Dialog handlers check it because a dialog can outlive the binding.
	 */
	public boolean serviceBound = false;
	/**
	 * Guards the one-time ad SDK setup in initAds. getAndSet makes only one caller run the setup
	 * after each reset.
	 */
	public static final AtomicBoolean adsConfigLoaded = new AtomicBoolean(false);
	/**
	 * The last ad_networks_config value that initAds read from remote config.
	 */
	public static String adsConfig = "";
	/**
	 * Created on the first onCreate in the process. requestConsent and loadRewardAd call it
	 * without a null check.
	 */
	public static ConsentInformation consentInfo;
	/**
	 * Shared by all instances. interstitialLoadCallback sets it when a load succeeds, and
	 * fullScreenCallback clears it once the ad has been shown.
	 */
	public static InterstitialAd interstitialAd;
	public static boolean interstitialLoadFailed;
	/**
	 * All colour fields stay 0 until onCreate reads them from resources, so getters called before
	 * onCreate return 0.
	 */
	protected int primaryTextColor;
	protected int secondaryTextColor;
	protected int inactiveTextColor;
	protected int accentColor;
	protected int highlightColor;
	protected int warningColor;
	protected int tintColor;
	protected int surfaceColor;
	protected int mutedColor;
	/**
	 * Set in onCreate. loadAvatar and AvatarLoadTask use its density to size bitmaps.
	 */
	private DisplayMetrics displayMetrics;
	/**
	 * shouldShowInterstitial clears this each time it lets an ad attempt through.
	 */
	public static boolean adsAllowed;
	/**
	 * Set after the first successful WebView construction in the process, so a failed attempt is
	 * retried on a later onCreate.
	 */
	private static boolean webViewInitialized = false;

	/**
	 * Process-wide balance between startActivityForResult calls (+1) and onUserLeaveHint calls
	 * (-1). When it reaches -1, onUserLeaveHint treats it as the user leaving the app.
	 */
	public static int activityStartCount = 0;
	/**
	 * Monitor for onlineStatus, which onCreate, the presence thread, Firebase callbacks and
	 * goOffline all touch.
	 */
	private static final Object presenceLock = new Object();
	/**
	 * Stops setupPresence from starting a second anonymous sign-in while one is running. The
	 * completion listener clears it.
	 */
	private static boolean signingIn = false;
	/**
	 * True while presence setup is running or its listener is registered. Each failure or
	 * disconnect path sets it back to false, so a later onCreate starts setup again.
	 */
	private static Boolean onlineStatus = false;
	/**
	 * Set once the database reports connected, so that a later "not connected" is treated as a
	 * real drop rather than the initial state.
	 */
	private static Boolean connectedFlag = false;
	/**
	 * Created lazily by setupPresence only after an authenticated user exists. goOffline does
	 * nothing while it is null.
	 */
	private static FirebaseDatabase database = null;
	private static DatabaseReference connectedRef = null;
	private static ValueEventListener presenceListener = null;

	/**
	 * Holds the result of the contact chooser, a conversation uuid and the chosen JIDs, until the
	 * service is bound and send can run.
	 */
	public static class InviteRequest {
		private List<Jid> contacts = new ArrayList<>();
		private String conversationId;

		/**
		 * Returns null when the "conversation" extra is absent or any contact fails to parse as a
		 * JID. For example, conversation="c1", multiple=false and contact="a@b" gives a request
		 * with one contact.
		 */
		public static InviteRequest fromIntent(Intent data) {
			InviteRequest request = new InviteRequest();
			request.conversationId = data.getStringExtra("conversation");
			if (request.conversationId == null)
				return null;
			try {
				// With "multiple" set, every entry of the "contacts" string array is parsed;
				// otherwise only the single "contact" extra is read.
				if (data.getBooleanExtra("multiple", false)) {
					String[] contacts = data.getStringArrayExtra("contacts");
					for (String contact : contacts) {
						request.contacts.add(Jid.fromString(contact));
					}
				} else {
					request.contacts.add(Jid.fromString(data.getStringExtra("contact")));
				}
				return request;
			} catch (final InvalidJidException ignored) {
				return null;
			}
		}

		/**
		 * Needs a bound connectionService. An unknown uuid does nothing. A one-to-one chat becomes
		 * a new ad-hoc conference whose result goes to uiCallback, while a group chat invites each
		 * contact in turn.
		 */
		public void send(XmppActivity activity) {
			XmppConnectionService service = activity.connectionService;
			Session conversation = service.findConversationByUuid(conversationId);
			if (conversation == null)
				return;
			// mode 1 is a group chat
			if (conversation.getMode() != Session.MODE_MULTI) {
				// The current peer's bare JID is appended so that the new conference includes them
				// as well. This changes the request's own list, so a second send would add the
				// peer again.
				this.contacts.add(conversation.getJid().toBareJid());
				service.createAdhocConference(conversation.getAccount(), contacts, activity.uiCallback);
			} else {
				for (Jid contact : contacts) {
					service.invite(conversation, contact);
				}
			}
		}
	}

	/**
	 * resolveContactJid calls this once the conversation's next counterpart is decided. Branches
	 * that show a dialog call it only if the user confirms.
	 */
	public interface ConfirmCallback {
		void onComplete();
	}

	/**
	 * Receives only a value that differs from the previous one and is not blank (see
	 * showInputDialogInternal).
	 */
	protected interface InputCallback {
		void onInput(String value);
	}

	/**
	 * Stays set when the chooser result arrives while the service is not bound. onActivityResult
	 * clears it after a successful send.
	 */
	protected InviteRequest pendingInvite = null;

	// Asks before sending the presence request.
	private void showAccountDialog(final Contact contact) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(contact.getJid().toString());
		builder.setMessage(R.string.message_contact_validation_warning);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.option_contact_validation_accept,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog can still be open after onStop has unbound the service, so
						// the presence subscription request is sent only while bound.
						if (serviceBound) {
							connectionService.sendPresencePacket(contact.getAccount(),
									connectionService.getPresenceGenerator().requestPresenceUpdatesFrom(contact));
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Returns true when the caller should start a new load. That happens when the view has no
	 * running task, or when its task is for a different key, in which case that task is cancelled.
	 * Returns false when the same key object is already loading. Keys are compared by reference.
	 * imageKey is set only in doInBackground, so a task that has not started yet has a null key
	 * and is always cancelled.
	 */
	public static boolean cancelPotentialLoad(AvatarKey key, ImageView imageView) {
		final AvatarLoadTask loadTask = getBitmapLoaderTask(imageView);
		if (loadTask != null) {
			if (loadTask.imageKey == null || key != loadTask.imageKey) {
				loadTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends an ACTION_VIEW intent to ConversationActivity and then finishes this activity in every
	 * case. newTask chooses NEW_TASK|SINGLE_TOP; otherwise CLEAR_TOP reuses an existing instance
	 * lower in the stack.
	 */
	private void openConversationIntent(final Session conversation, final String text, String nick, boolean pm, boolean newTask) {
		Intent viewConversationIntent = new Intent(this, ConversationActivity.class);
		viewConversationIntent.setAction(Intent.ACTION_VIEW);
		viewConversationIntent.putExtra("conversationUuid", conversation.getUuid());
		if (text != null) {
			viewConversationIntent.putExtra("text", text);
		}
		// The "pm" flag is written only together with a nick. A plain open therefore carries
		// neither extra.
		if (nick != null) {
			viewConversationIntent.putExtra("nick", nick);
			viewConversationIntent.putExtra("pm", pm);
		}
		viewConversationIntent.setType("viewConversation");
		if (newTask) {
			viewConversationIntent.setFlags(viewConversationIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			viewConversationIntent.setFlags(viewConversationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(viewConversationIntent);
		// Finishing here means callers must not touch this activity's views after opening a
		// conversation.
		finish();
	}

	/**
	 * A task can be reached only through the LoaderDrawable that loadAvatar places on the view.
	 * Because that reference is weak, a collected task also yields null.
	 */
	private static AvatarLoadTask getBitmapLoaderTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof LoaderDrawable) {
				final LoaderDrawable loadedDrawable = (LoaderDrawable) drawable;
				return loadedDrawable.getLoaderTask();
			}
		}
		return null;
	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not running. The result arrives later in
	 * serviceConnection.onServiceConnected, not synchronously.
	 */
	public void bindConnectionService() {
		Intent intent = new Intent(this, XmppConnectionService.class);
		intent.setAction("ui");
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	public void openConversation(Session conversation) {
		openConversationWithText(conversation, null, false);
	}

	/**
	 * Safe to call from any thread because the dialog is posted to the UI thread. It is skipped
	 * when the activity is finishing by the time the post runs.
	 */
	protected void showErrorDialog(final int message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(XmppActivity.this);
				builder.setIconAttribute(android.R.attr.alertDialogIcon);
				builder.setTitle(getString(R.string.error));
				builder.setMessage(message);
				builder.setNeutralButton(R.string.ok, null);
				builder.create().show();
			}
		});
	}

	public void openConversationWithText(Session conversation, String text, boolean newTask) {
		openConversationIntent(conversation, text, null, false, newTask);
	}

	public void privateMessageWith(final Session conversation, final String nick) {
		openConversationIntent(conversation, null, nick, true, false);
	}

	/**
	 * Chooses between the normal and large-font themes from the "use_larger_font" preference.
	 * onCreate stores the result in themeId.
	 */
	protected int getThemeResource() {
		if (getPreferences().getBoolean("use_larger_font", false)) {
			return R.style.m3ThemeLarge;
		} else {
			return R.style.m3Theme;
		}
	}

	/**
	 * Shared by bindConnectionService, onStop and the restart button of the key dialog, so every
	 * bind and unbind uses the same connection object.
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			XmppConnectionService.LocalBinder binder = (XmppConnectionService.LocalBinder) service;
			connectionService = binder.getService();
			serviceBound = true;
			// Listeners are registered only once per start and only for an activity that is
			// neither destroyed nor finishing. serviceStarted pairs this with the unregister call
			// in onStop.
			if (!serviceStarted && isActive()) {
				registerServiceListeners();
				serviceStarted = true;
			}
			// onServiceBound runs on every connect, even when registration was skipped above.
			XmppActivity.this.onServiceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. connectionService and any registered listeners keep their
			// old values until onStop or the next connect.
			serviceBound = false;
		}
	};

	/**
	 * True while this activity is registered as a service listener. onStart and serviceConnection
	 * set it, and onStop clears it.
	 */
	protected boolean serviceStarted = false;

	// Decodes the first 8 characters of a base-64 style id into a number.
	public long parseProfileId(String string) {
		// The input must have at least 8 characters, or substring throws. Each character adds its
		// index in the 64-character alphabet as one base-64 digit, so 8 digits fit in 48 bits of
		// the long.
		string = string.substring(0, 8);
		String chars = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
		long result = 0;
		for (int i = 0; i < string.length(); i++) {
			// A character outside the alphabet gives -1, which subtracts from the running value
			// instead of failing.
			long pos = chars.indexOf(string.charAt(i));
			// Worked example: "--------" gives 0, "-------0" gives 1 ('0' is at index 1), and
			// "------0-" gives 1*64 + 0 = 64.
			result = (result * 64) + pos;
		}
		return result;
	}


	public boolean isSubjectEnabled() {
		return subjectEnabled;
	}

	public int getSurfaceColor() {
		return surfaceColor;
	}

	/**
	 * Read from the "use_subject" preference in onCreate, defaulting to true.
	 */
	protected boolean subjectEnabled = true;
	/**
	 * Set in onCreate from the "display_enter_key" preference through shouldDisplayEnterKey.
	 */
	protected boolean enterKeySends = false;

	protected boolean shouldDisplayEnterKey() {
		return getPreferences().getBoolean("display_enter_key", false);
	}

	/**
	 * The theme resource applied in onCreate, kept so subclasses can compare it later.
	 */
	protected int themeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before anything else so that avatar loads started by subclasses can size bitmaps.
		this.displayMetrics = getResources().getDisplayMetrics();
		MediaSetup.init(getApplicationContext());
		this.primaryTextColor = getResources().getColor(R.color.text_primary);
		this.secondaryTextColor = getResources().getColor(R.color.text_secondary);
		this.inactiveTextColor = getResources().getColor(R.color.text_hint);
		this.warningColor = getResources().getColor(R.color.warning_primary);
		this.tintColor = getResources().getColor(R.color.empty_tint);
		this.surfaceColor = getResources().getColor(R.color.surface_background);
		this.mutedColor = getResources().getColor(R.color.empty_muted);
		this.accentColor = getResources().getColor(R.color.accent);
		this.highlightColor = getResources().getColor(R.color.warning_secondary);

		// Theme and preference-driven flags are read after super.onCreate, from the shared
		// preferences returned by getPreferences.
		this.themeId = this.getThemeResource();
		setTheme(themeId);
		enterKeySends = shouldDisplayEnterKey();
		subjectEnabled = getPreferences().getBoolean("use_subject", true);
		final ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		//update firebase presence
		synchronized (presenceLock) {
			// The check and the set happen under one lock, so only one presence thread starts per
			// process until some path sets onlineStatus back to false.
			if (!onlineStatus) {
				onlineStatus = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs off the UI thread. Any exception resets onlineStatus, so the
							// next onCreate tries again.
							setupPresence(XmppActivity.this);
						} catch (Exception ignored) {
							synchronized (presenceLock) {
								onlineStatus = false;
							}
						}
					}
				}).start();
			}
		}


		// Reads XmppConnectionService.remoteConfig without a null check. When "init_webview" is
		// on, a WebView is built once per process and the instance itself is not kept.
		if (!webViewInitialized && XmppConnectionService.remoteConfig.getBoolean("init_webview")) {
			try {
				WebView wv = new WebView(this);
				webViewInitialized = true;
			} catch (Exception e) {
				// A failure is recorded in Crashlytics together with the exception message, and
				// the flag stays false.
				FirebaseCrashlytics.getInstance().recordException(new Exception("WebView initiate:-" + e.getMessage()));
			}
		}

		// The consent object is fetched once per process. Ads are marked disabled in the
		// application until initAds reads the remote flag.
		if (consentInfo == null) {
			// Obtain the ad consent status
			consentInfo = UserMessagingPlatform.getConsentInformation(this);
			((AnalyticsApplication) this.getApplication()).setAdsEnabled(false);
		}

		//initialize ads when consent allows it
		if (consentInfo.canRequestAds()) {
			// canRequestAds reflects consent already stored on the device, so on a later launch
			// the ad SDK starts here without waiting for requestConsent.
			initAds();
		}

	}

	/**
	 * Needs a bound service, because connectionService is dereferenced directly.
	 */
	public DataStore getDataStore() {
		return connectionService.getDataStore();
	}

	public void startConversation(Contact contact) {
		onStartConversation(contact, null);
	}

	/**
	 * Empty hook that subclasses override. startConversation passes a null body.
	 */
	public void onStartConversation(Contact contact, String body) {

	}

	/**
	 * Empty hook that subclasses override. openAccount calls it with typing=false.
	 */
	public void onAccountUpdated(Account account, boolean typing) {

	}

	public void openAccount(Account account) {
		onAccountUpdated(account, false);
	}

	protected void connectAccount(final Account account, final Session session) {
		// The service state is refreshed first, before the callback below is built.
		connectionService.refreshState();
		new ResultCallback<Account>() {
			@Override
			public void onStatus(final int message, Account account) {
				showErrorDialog(message);
			}

			@Override
			public void onResult(Account account) {
				connectionService.databaseBackend.updateAccount(account);
				connectionService.reconnectAccount(account);
				if (session != null) {
					session.setStatus(Session.STATUS_AVAILABLE);
					connectionService.databaseBackend.updateConversation(session);
				}
			}
		};
		// always ends in a NullPointerException
		throw null;
	}

	/**
	 * The label is a string resource used as the clip description. Returns false only when the
	 * clipboard service is unavailable.
	 */
	public boolean copyToClipBoard(String text, int label) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		String copyLabel = getResources().getString(label);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText(copyLabel, text));

			return true;

		}
		return false;
	}

	/**
	 * Does nothing when no view has focus, because there is then no window token to hide the
	 * keyboard from.
	 */
	protected void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		View currentFocusedView = getCurrentFocus();
		if (currentFocusedView != null) {
			inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Collects the bare JIDs already in the conversation as "filter_contacts" so the chooser can
	 * leave them out. Request code 258 sends the answer to the invite branch of onActivityResult.
	 */
	protected void chooseContacts(Session conversation) {
		Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
		List<String> contacts = new ArrayList<>();
		if (conversation.getMode() == Session.MODE_MULTI) {
			// Room participants without a known JID are skipped, so for them only occupants with
			// real JIDs are filtered.
			for (xmpp.Conversation.Participant user : conversation.getMucOptions().getUsers()) {
				Jid jid = user.getJid();
				if (jid != null) {
					contacts.add(jid.toBareJid().toString());
				}
			}
		} else {
			// For a one-to-one chat the only JID to filter is the peer's own bare JID.
			contacts.add(conversation.getJid().toBareJid().toString());
		}
		intent.putExtra("filter_contacts", contacts.toArray(new String[contacts.size()]));
		intent.putExtra("conversation", conversation.getUuid());
		intent.putExtra("multiple", true);
		startActivityForResult(intent, 258);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 258 && resultCode == RESULT_OK) {
			pendingInvite = InviteRequest.fromIntent(data);
			if (serviceBound && pendingInvite != null) {
				pendingInvite.send(this);
				pendingInvite = null;
			}
		} else if (resultCode == 500 && requestCode == 500) {
			if (getPreferences().getBoolean("has_been_quit", false)) {
				Intent intent = new Intent(this, XmppConnectionService.class);
				intent.setAction(Intent.ACTION_SHUTDOWN);
				startService(intent);
				finish();
			}
		}
	}


	// Checks whether the permissions needed for the given request code are granted.
	public boolean hasPermissionsFor(int id) {
		boolean hasCameraP = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
		boolean hasMicP = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.RECORD_AUDIO
		) == PackageManager.PERMISSION_GRANTED;
		boolean hasStorageP = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) == PackageManager.PERMISSION_GRANTED : true;
		boolean hasFilesP = true, hasPhoneP = true, hasBluetoothP = true, hasNotificationP = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			hasFilesP = ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.READ_MEDIA_AUDIO
			) == PackageManager.PERMISSION_GRANTED;
			hasFilesP &= ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.READ_MEDIA_VIDEO
			) == PackageManager.PERMISSION_GRANTED;
			hasFilesP &= ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.READ_MEDIA_IMAGES
			) == PackageManager.PERMISSION_GRANTED;
		}

		hasPhoneP = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.READ_PHONE_STATE
		) == PackageManager.PERMISSION_GRANTED;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			hasBluetoothP = ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.BLUETOOTH_CONNECT
			) == PackageManager.PERMISSION_GRANTED;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			hasNotificationP = ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.POST_NOTIFICATIONS
			) == PackageManager.PERMISSION_GRANTED;
		}

		if (id == 8955) {
			return hasCameraP;
		}
		if (id == 8958) {
			return hasNotificationP;
		}

		if (id == 8956) {
			return hasFilesP & hasStorageP;
		} else if (id == 8957) {
			// Example: on an API 32 device with camera and mic granted but READ_PHONE_STATE
			// denied, code 8957 returns false. Notifications are not part of this check.
			return hasCameraP & hasMicP & hasPhoneP & hasBluetoothP;
		} else {
			return hasCameraP & hasMicP & hasFilesP & hasStorageP & hasPhoneP & hasBluetoothP;
		}
	}

	/**
	 * First tries a synchronous load at 288 dp, for example 576 px at density 2.0. If no bitmap
	 * comes back, it starts a background load unless the same key is already loading. The view
	 * shows a dark grey background until the bitmap arrives.
	 */
	public void loadAvatar(AvatarKey key, ImageView iv) {
		Bitmap bm = null;
		try {
			bm = this.connectionService.getFileBackend().loadBitmap(key, (int) (displayMetrics.density * 288.0F), true);
		} catch (FileNotFoundException e) {

		}
		if (bm != null) {
			iv.setImageBitmap(bm);
			iv.setBackgroundColor(Color.TRANSPARENT);
		} else {
			if (cancelPotentialLoad(key, iv)) {
				iv.setBackgroundColor(0xff333333);
				AvatarLoadTask task = new AvatarLoadTask(iv);
				// The placeholder drawable carries the task, so that a later loadAvatar or
				// cancelPotentialLoad on this view can find it and cancel it.
				iv.setImageDrawable(new LoaderDrawable(this.getResources(), null, task));
				try {
					// When the executor rejects the task, the exception is swallowed and the view
					// keeps the grey placeholder.
					task.execute(key);
				} catch (RejectedExecutionException e) {
					//don't care
				}
			}
		}
	}

	/**
	 * An inner class, so it reads the activity's connectionService and displayMetrics on the
	 * worker thread. It holds the ImageView only weakly, so a discarded view can still be
	 * collected.
	 */
	class AvatarLoadTask extends AsyncTask<AvatarKey, Void, Bitmap> {
		private AvatarKey imageKey = null;
		private final WeakReference<ImageView> imageViewRef;

		public AvatarLoadTask(ImageView imageView) {
			this.imageViewRef = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(AvatarKey... params) {
			// Recorded here on the worker thread so that cancelPotentialLoad can tell which key
			// the task is loading.
			this.imageKey = params[0];
			try {
				return connectionService.getFileBackend().loadBitmap(imageKey, (int) (displayMetrics.density * 288.0F), false);
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// AsyncTask does not call onPostExecute for a cancelled task, so a superseded load
			// does not reach this point. A null result leaves the placeholder in place.
			if (bitmap != null) {
				ImageView imageView = this.imageViewRef.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
	}


	/**
	 * Placeholder with no bitmap whose only job is to link a view to its loading task. The weak
	 * reference keeps the drawable from keeping a finished task alive.
	 */
	static class LoaderDrawable extends BitmapDrawable {
		private final WeakReference<AvatarLoadTask> loaderTaskRef;

		public LoaderDrawable(Resources res, Bitmap bitmap,
							  AvatarLoadTask loaderTask) {
			super(res, bitmap);
			loaderTaskRef = new WeakReference<>(loaderTask);
		}

		public AvatarLoadTask getLoaderTask() {
			return loaderTaskRef.get();
		}

	}


	/**
	 * Every preference read and write in this class goes through the application-wide store held
	 * by Global, not through per-activity preferences.
	 */
	protected SharedPreferences getPreferences() {
		return Global.getSharedPreference(getApplicationContext()).preferences;
	}

	/**
	 * The result is truncated toward zero. For example, 10 dp at density 2.625 gives 26.25 and
	 * returns 26.
	 */
	public int dpToPx(final int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds the profile screen's extras from the contact. "profileLastSeen" is added as a string
	 * only when the last-seen time is positive. Unlike openConversation, this activity is not
	 * finished.
	 */
	public void openProfileDetails(Contact contact) {
		Jid profileJid = contact.getJid();
		profileJid = profileJid.toBareJid();
		String realDisplayName = contact.getDisplayName();
		Intent intent = new Intent(this, MyProfileDetailsActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("ownProfile", false);
		intent.putExtra("profileName", realDisplayName);
		intent.putExtra("profileId", profileJid.getLocalpart());
		intent.putExtra("profileFbId", contact.getFacebookId());
		intent.putExtra("profileCountry", contact.getCountry());
		intent.putExtra("profileCity", contact.getCity());
		if (contact.lastSeen.time > 0) {
			intent.putExtra("profileLastSeen", String.valueOf(contact.lastSeen.time));
		}
		intent.putExtra("profilePicCount", contact.getPictureCount());
		intent.putExtra("firebaseListKey", contact.getFirebaseListKey());

		startActivity(intent);
	}

	public int getAccentColor() {
		return accentColor;
	}

	public int getPrimaryTextColor() {
		return this.primaryTextColor;
	}


	public int getHighlightColor() {
		return this.highlightColor;
	}

	public int getSecondaryTextColor() {
		return this.secondaryTextColor;
	}

	public int getInactiveTextColor() {
		return this.inactiveTextColor;
	}

	public int getWarningColor() {
		return this.warningColor;
	}

	/**
	 * Needs a bound service, like getDataStore.
	 */
	public AvatarLoader getAvatarLoader() {
		return this.connectionService.getAvatarLoader();
	}

	/**
	 * Offers three ways out. Restart unbinds if bound, stops the service and finishes. Install
	 * opens the store listing, or a web page when no store app is present, and finishes. Cancel
	 * just closes the dialog.
	 */
	public void showKeychainDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.openkeychain_required));
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage(getText(R.string.openkeychain_required_long));
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setNeutralButton(getString(R.string.restart), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (serviceBound) {
					unbindService(serviceConnection);
					serviceBound = false;
				}
				stopService(new Intent(XmppActivity.this,
						XmppConnectionService.class));
				finish();
			}
		});
		builder.setPositiveButton(getString(R.string.install),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri marketUri = Uri.parse("market://details?id=org.sufficientlysecure.keychain");
						Intent marketIntent = new Intent(Intent.ACTION_VIEW,
								marketUri);
						PackageManager manager = getApplicationContext()
								.getPackageManager();
						List<ResolveInfo> infos = manager
								.queryIntentActivities(marketIntent, 0);
						// An empty query result means no installed activity can handle the store
						// link, so the browser URL is opened instead.
						if (infos.size() > 0) {
							startActivity(marketIntent);
						} else {
							Uri uri = Uri.parse("http://www.openkeychain.org/");
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(browserIntent);
						}
						finish();
					}
				});
		builder.create().show();
	}


	/**
	 * The positive button dismisses the dialog and calls openLogin, which also finishes this
	 * activity.
	 */
	public void showFacebookLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Facebook Login");
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage("Login with Facebook to boost your popularity and reach out maximum users");
		builder.setNeutralButton(getString(R.string.cancel), null);
		builder.setPositiveButton("Login",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}

						openLogin();
					}
				});
		builder.create().show();
	}

	/**
	 * Returns false without adding a row when the store has no trust value for the fingerprint. It
	 * builds a check listener that maps checked to TRUSTED and unchecked to UNTRUSTED, plus a
	 * click listener that sets UNTRUSTED, and forwards to addFingerprintRow with checked=true.
	 */
	protected boolean addTrustRow(final LinearLayout layout, final Account account, final String fingerprint, final boolean highlight) {
		FingerprintStore.TrustLevel trust = account.getFingerprintStore().getTrust(fingerprint);
		if (trust == null) {
			return false;
		}
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						account.getFingerprintStore()
								.setTrust(
										fingerprint,
										isChecked ? FingerprintStore.TrustLevel.TRUSTED : FingerprintStore.TrustLevel.UNTRUSTED
								);
					}
				};
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				account.getFingerprintStore().setTrust(fingerprint, FingerprintStore.TrustLevel.UNTRUSTED);
				v.setEnabled(true);
			}
		};
		return addFingerprintRow(
				layout,
				account,
				fingerprint,
				highlight,
				trust,
				true,
				onCheckedChangeListener,
				onClickListener
		);
	}

	/**
	 * The message shows the formatted fingerprint. After OK resets it, scheduleUiUpdate throttles
	 * the redraw rather than refreshing at once.
	 */
	public void showResetKeyDialog(final Account account, final String fingerprint) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.reset_device_key_title));
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage(getString(R.string.reset_device_key_desc) + "\n\n" + FingerprintFormat.format(fingerprint) + "\n\n" + getString(R.string.reset_device_key_ask));
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						account.getFingerprintStore().resetFingerprint(fingerprint);
						scheduleUiUpdate();
					}
				});
		builder.create().show();
	}

	/**
	 * A COMPROMISED key adds nothing and returns false; every other level appends one row and
	 * returns true. The row is inflated without attaching to layout and added at the end, so it
	 * takes the layout's parameters without being added twice.
	 */
	protected boolean addFingerprintRow(final LinearLayout layout, final Account account, final String fingerprint, final boolean highlight, final FingerprintStore.TrustLevel trustLevel,
										boolean checked, final CompoundButton.OnCheckedChangeListener onCheckedChangeListener, final View.OnClickListener onClickListener) {
		if (trustLevel == FingerprintStore.TrustLevel.COMPROMISED) {
			return false;
		}
		View view = getLayoutInflater().inflate(R.layout.contact_key_trust, layout, false);
		TextView fp = (TextView) view.findViewById(R.id.otr_fingerprint);
		final TextView textView = (TextView) view.findViewById(R.id.fingerprint_type);
		// A long press on the row opens the reset dialog for this fingerprint.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showResetKeyDialog(account, fingerprint);
				return true;
			}
		});

		// Active levels use the primary and secondary text colours, and the inactive levels both
		// use the inactive colour.
		switch (trustLevel) {
			case UNTRUSTED:
			case TRUSTED: {
				fp.setTextColor(getPrimaryTextColor());
				textView.setTextColor(getSecondaryTextColor());
				break;
			}
			case UNDECIDED: {
				fp.setTextColor(getPrimaryTextColor());
				textView.setTextColor(getSecondaryTextColor());
				break;
			}
			case INACTIVE_UNTRUSTED:
			case INACTIVE_UNDECIDED: {
				fp.setTextColor(getInactiveTextColor());
				textView.setTextColor(getInactiveTextColor());
				break;
			}
			case INACTIVE_TRUSTED: {
				fp.setTextColor(getInactiveTextColor());
				textView.setTextColor(getInactiveTextColor());
				break;
			}
		}
		if (checked) {
			textView.setText(getString(R.string.fingerprint));
		} else {
			textView.setVisibility(View.GONE);
		}
		// This block runs after the checked block, so its text is the one that shows. A label
		// hidden because checked is false stays hidden but still gets text.
		if (highlight) {
			textView.setTextColor(getResources().getColor(R.color.message_badge));
			textView.setText(getString(R.string.invalid_message));
		} else {
			textView.setText(getString(R.string.fingerprint));
		}

		fp.setText(FingerprintFormat.format(fingerprint));
		layout.addView(view);
		return true;
	}


	/**
	 * Runs the token check on an AsyncTask worker so the calling thread is not blocked. onResume
	 * calls it on every resume, and the result is ignored.
	 */
	public static void syncTokenAsync(Activity activity) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				CallService.getDefaultInstance().getTokenCheckAndSync(activity);
				return null;
			}

			@Override
			protected void onPostExecute(Exception e) {

			}
		}.execute();

	}

	//move to login activity
	public void openLogin() {
		// Clears the activity stack above the login screen and passes "fourceFBLogin" spelled as
		// it is, then finishes this activity.
		Intent loginIntent = new Intent(this, LoginActivity.class);
		loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("fourceFBLogin", true);
		startActivity(loginIntent);
		finish();
	}

	protected void showInputDialog(final String currentValue, final InputCallback inputCallback) {
		showInputDialogInternal(currentValue, inputCallback, false);
	}

	protected void showPasswordDialog(final String oldPassword, final InputCallback inputCallback) {
		showInputDialogInternal(oldPassword, inputCallback, true);
	}

	@SuppressLint("InflateParams")
	private void showInputDialogInternal(final String previousValue, final InputCallback inputCallback, boolean password) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.quickedit, null);
		final EditText editor = (EditText) view.findViewById(R.id.editor);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = editor.getText().toString();
				// only report a changed, non-blank value
				if (!previousValue.equals(value) && value.trim().length() > 0) {
					inputCallback.onInput(value);
				}
			}
		};
		// Password mode hides the typed characters and labels the button OK; edit mode labels it
		// Edit.
		if (password) {
			editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editor.setHint(R.string.password);
			builder.setPositiveButton(R.string.ok, onClickListener);
		} else {
			builder.setPositiveButton(R.string.edit, onClickListener);
		}
		editor.requestFocus();
		// The old value is filled in after the focus request, so the field opens already
		// containing it.
		editor.setText(previousValue);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected boolean isActive() {
		return !isDestroyed() && !isFinishing();
	}

	public boolean isServiceReady() {
		connectionService.refreshState();
		return false;
	}

	// Asks before removing the contact.
	protected void showRemoveDialog(final Contact contact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(contact.getJid().toString());
		builder.setMessage(getString(R.string.remove_friend_from_list));
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.remove_friend),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The contact is looked up again in its account's roster by JID, so the
						// delete acts on the roster's current entry rather than on the instance
						// captured when the dialog opened.
						Contact deleteContact = contact.getAccount().getRoster().getContact(contact.getJid());
						connectionService.deleteContact(deleteContact);
					}
				});
		builder.create().show();
	}

	protected void requestConsent() {
		// Asks for a consent update, then shows the consent form if one is required. The ad SDK is
		// started only if the stored consent then allows ads. Both error callbacks format the
		// error and drop the result.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		final XmppActivity activity = this;

		consentInfo.requestConsentInfoUpdate(
				this,
				params,
				() -> {
					// The consent information state was updated.
					activity.getClass();
					UserMessagingPlatform.loadAndShowConsentFormIfRequired(
							activity,
							loadAndShowError -> {
								activity.getClass();
								if (loadAndShowError != null) {
									// Consent gathering failed.
									String.format("%s: %s",
											loadAndShowError.getErrorCode(),
											loadAndShowError.getMessage()
									);
								}

								// This check runs whether or not the form failed, because earlier
								// consent may already allow ads.
								if (consentInfo.canRequestAds()) {
									activity.initAds();
								}
							}
					);
				},
				requestConsentError -> {
					// Consent information failed to update.
					String.format("%s: %s",
							requestConsentError.getErrorCode(),
							requestConsentError.getMessage()
					);
				}
		);
	}

	public void requestReview() {
		// Launches the in-app review flow only after the request succeeds. The launch's own
		// completion is ignored.
		ReviewManager manager = ReviewManagerFactory.create(this);
		final XmppActivity activity = this;
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener((Task<ReviewInfo> task) -> {
			activity.getClass();
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener((t) -> {

				});
				reviewInfo.toString();
			}
		});
	}

	public void startRandomChat() {
		// When the call permissions are missing, the method records that it is waiting and asks
		// for them. onRequestPermissionsResult calls it again once they are all granted.
		if (!hasPermissionsFor(8957)) {
			this.permissionRequestPending = true;
			this.requestMissingPermissions(8957);
			return;
		}
		permissionRequestPending = false;
		// The rules alert appears until the user taps OK once, which clears "showgolivealert".
		// Cancelling the alert leaves the flag set and does not start the chat.
		if (getPreferences().getBoolean("showgolivealert", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setTitle("Random Chat Alert");
			builder.setMessage("Be polite and respectful. Any smoking, vulgar, pornography and nudity display behaviours are prohibited. If conducted, account will be banned.");
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getPreferences().edit().putBoolean("showgolivealert", false).apply();
							Intent intent = new Intent(getApplicationContext(), FirstActivity.class);
							startActivity(intent);

						}
					});

			builder.create().show();
		} else {
			Intent intent = new Intent(getApplicationContext(), FirstActivity.class);
			startActivity(intent);
		}
		// The reward ad is preloaded on both paths, right after the alert is shown or the chat
		// screen started.
		loadRewardAd();
	}

	public void loadRewardAd() {
		// Example: with lastRewardAdTime still 0, 0 + 1800000 is below any current time, so the
		// cached ad is cleared and a fresh load starts if the remote flag allows.
		if (consentInfo.canRequestAds()) {
			long now = System.currentTimeMillis();
			// a loaded reward ad is dropped after 30 minutes
			if (lastRewardAdTime + 1800000L < now) {
				rewardedAd = null;
			}
			// A load starts only when no ad is cached and "reward_video_feature_enable" is on. The
			// two callbacks update the static fields, so every activity shares the result.
			if (rewardedAd == null && XmppConnectionService.remoteConfig.getBoolean("reward_video_feature_enable")) {
				AdRequest adRequest = new AdRequest.Builder().build();
				RewardedAd.load(this, rewardAdUnitId, adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						rewardedAd = null;
					}

					@Override
					public void onAdLoaded(@NonNull RewardedAd ad) {
						rewardedAd = ad;
						lastRewardAdTime = System.currentTimeMillis();
					}
				});
				// Each time a load starts, rewardsLeft is reloaded from the stored "p_rewards"
				// value, defaulting to defaultRewards.
				rewardsLeft = getPreferences().getInt("p_rewards", defaultRewards);
			}
		}
	}

	/**
	 * Decides the conversation's next counterpart, a full JID or null for the bare JID, and then
	 * calls confirmCallback. A reply target wins. A contact outside the roster leaves the
	 * counterpart unchanged. A roster contact is handled by how many resources it has online.
	 */
	public void resolveContactJid(final Session conversation, final ConfirmCallback confirmCallback) {
		final Contact contact = conversation.getContact();
		if (conversation.hasReplyTarget()) {
			JidParts parts = conversation.getReplyTarget().getJidParts();
			Jid jid = null;
			try {
				// The reply target's bare part and resource are joined as "bare/resource". If
				// parsing fails, jid stays null and the counterpart is cleared.
				jid = Jid.fromString(parts.getBare() + "/" + parts.getResource());
			} catch (InvalidJidException e) {
				// the counterpart is left unset
			}
			conversation.setNextCounterpart(jid);
			confirmCallback.onComplete();
		} else if (contact.isInRoster()) {
			ResourceChoices resources = contact.getPresences();
			// With no presences, the outcome depends on the contact's to, from and asking options and on
			// whether the account is online.
			if (resources.size() == 0) {
				// Example: with TO and ASKING both false and the account ONLINE, the user is asked
				// whether to request presence, and confirmCallback is not called. With TO and FROM
				// both true, the bare JID is used at once. Any other mix shows the offline-contact
				// confirmation.
				if (!contact.getOption(Contact.OPTION_TO) && !contact.getOption(Contact.OPTION_ASKING)
						&& contact.getAccount().getStatus() == Account.State.ONLINE) {
					showAccountDialog(contact);
				} else if (contact.getOption(Contact.OPTION_TO) && contact.getOption(Contact.OPTION_FROM)) {
					conversation.setNextCounterpart(null);
					confirmCallback.onComplete();
				} else {
					showConfirmDialog(conversation, confirmCallback);
				}
			} else if (resources.size() == 1) {
				// With exactly one resource online, it is used without asking.
				String resource = resources.getNames()[0];
				try {
					conversation.setNextCounterpart(Jid.fromParts(contact.getJid().getLocalpart(), contact.getJid().getDomainpart(), resource));
				} catch (InvalidJidException e) {
					conversation.setNextCounterpart(null);
				}
				confirmCallback.onComplete();
			} else {
				// A StringBuilder is used as a mutable holder, because the listeners can only
				// capture final variables.
				final StringBuilder mSelectedResource = new StringBuilder();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.choose_resource));
				final String[] resourceNames = resources.getNames();
				// Index 0 is the default when the resource last seen is not among those now
				// online.
				int preSelectedResourceIndex = 0;
				for (int i = 0; i < resourceNames.length; ++i) {
					if (resourceNames[i].equals(contact.lastSeen.presence)) {
						preSelectedResourceIndex = i;
						break;
					}
				}
				mSelectedResource.append(resourceNames[preSelectedResourceIndex]);
				builder.setSingleChoiceItems(resourceNames, preSelectedResourceIndex,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSelectedResource.delete(0, mSelectedResource.length());
								mSelectedResource.append(resourceNames[which]);
							}
						});
				// Cancelling leaves the counterpart unchanged and does not call confirmCallback.
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.choose,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								try {
									conversation
											.setNextCounterpart(Jid.fromParts(contact.getJid().getLocalpart(),
													contact.getJid().getDomainpart(), mSelectedResource.toString()
											));
								} catch (final InvalidJidException ignored) {
									conversation.setNextCounterpart(null);
								}
								confirmCallback.onComplete();
							}
						});
				builder.create().show();
			}
		} else {
			confirmCallback.onComplete();
		}

	}

	// Asks before continuing with a chat to an offline friend.
	private void showConfirmDialog(final Session conversation, final ConfirmCallback confirmCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(conversation.getContact().getDisplayName().toString());
		builder.setMessage(R.string.chat_with_offline_friend);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.go_big, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null counterpart sends to the bare JID. This is the only path that checks
				// confirmCallback for null.
				conversation.setNextCounterpart(null);
				if (confirmCallback != null)
					confirmCallback.onComplete();
			}
		});
		builder.create().show();
	}

	public static void goOffline(Context context) {
		// Marks the UI as background first, even when the early returns below skip the database
		// work.
		XmppConnectionService.uiInForeground = false;
		if (database == null) {
			return;
		}
		String userId = CallService.getDefaultInstance().getUserId(context);
		if (userId == null) {
			return;
		}
		// The same "lg" node that setupPresence writes to: 0 while online, a server timestamp once
		// offline.
		final DatabaseReference lastSeenRef = database.getReference("profilesinfo").child("aw" + userId).child("lg");


		lastSeenRef.setValue(ServerValue.TIMESTAMP);
		// The timestamp has just been written, so the on-disconnect write that setupPresence
		// registered is cancelled.
		lastSeenRef.onDisconnect().cancel();

		if (connectedRef != null && presenceListener != null)
			connectedRef.removeEventListener(presenceListener);
		synchronized (presenceLock) {
			onlineStatus = false;
		}

		// With both flags cleared, the next onCreate starts presence setup again from scratch.
		connectedFlag = false;
	}

	/**
	 * Set by startRandomChat while it waits for the 8957 permissions, and read when the permission
	 * result arrives.
	 */
	boolean permissionRequestPending = false;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Checks the permissions again instead of reading grantResults. For 8957 the check leaves
		// out POST_NOTIFICATIONS, so denying only notifications still counts as success.
		if (hasPermissionsFor(requestCode)) {          //all permissions granted.
			if (permissionRequestPending) {
				startRandomChat();
			}
		} else if ((requestCode == 8955 && ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.CAMERA
		)) || (requestCode == 8957 && (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.RECORD_AUDIO
		) || ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.READ_PHONE_STATE
		) || ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.CAMERA
		) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.BLUETOOTH_CONNECT
		))))) {
			// The system would show a rationale for a denied permission, so the request is simply
			// made again. Otherwise, for example after "don't ask again", the flow falls through
			// to the settings dialog.
			requestMissingPermissions(requestCode);
		} else if (requestCode == 8956 && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		)) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.READ_MEDIA_AUDIO
		) || ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.READ_MEDIA_VIDEO
		) || ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.READ_MEDIA_IMAGES
		))))) {
			// Code 8958 and unknown codes have no rationale branch, so a denial there always ends
			// in the settings dialog.
			requestMissingPermissions(requestCode);
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.grant_permissions_dialog_title)
					.setMessage(getString(R.string.grant_permissions_dialog_content))
					.setNeutralButton(R.string.cancel, null).setPositiveButton(
							"Settings",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
									try {
										Intent intent = new Intent(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										// Opens this app's own details screen. Devices that cannot
										// resolve that screen get the general application list
										// instead.
										intent.setData(Uri.parse(
												"package:" + getApplicationContext().getPackageName()));
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Intent intent = new Intent(
												Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
										startActivity(intent);
									}
								}
							}).show();
		}


	}

	/**
	 * Works out the current permission state the same way hasPermissionsFor does, then collects
	 * only the missing permissions for the code. 8954 combines the camera, media and call groups,
	 * and the call group also asks for notifications.
	 */
	public void requestMissingPermissions(int requestType) {
		boolean hasCameraP = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean hasMicP = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.RECORD_AUDIO
		) == PackageManager.PERMISSION_GRANTED;
		boolean hasStorageP = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) == PackageManager.PERMISSION_GRANTED : true;
		boolean hasFilesP = true, hasPhoneP = true, hasBluetoothP = true, hasNotificationP = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			hasFilesP = ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.READ_MEDIA_AUDIO
			) == PackageManager.PERMISSION_GRANTED;
			hasFilesP &= ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.READ_MEDIA_VIDEO
			) == PackageManager.PERMISSION_GRANTED;
			hasFilesP &= ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.READ_MEDIA_IMAGES
			) == PackageManager.PERMISSION_GRANTED;
		}

		hasPhoneP = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.READ_PHONE_STATE
		) == PackageManager.PERMISSION_GRANTED;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			hasBluetoothP = ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.BLUETOOTH_CONNECT
			) == PackageManager.PERMISSION_GRANTED;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			hasNotificationP = ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.POST_NOTIFICATIONS
			) == PackageManager.PERMISSION_GRANTED;
		}

		// Example: on API 34 with code 8956 and all media denied, the list is READ_MEDIA_AUDIO,
		// READ_MEDIA_VIDEO and READ_MEDIA_IMAGES. Storage write is left out because it counts as
		// granted from API 30.
		List<String> permissions = new ArrayList<>();
		if (requestType == 8955 || requestType == 8954) {
			if (!hasCameraP) {
				permissions.add(Manifest.permission.CAMERA);
			}
		}

		if (requestType == 8956 || requestType == 8954) {
			if (!hasStorageP) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (!hasFilesP) {
				permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
				permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
				permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
			}
		}

		if (requestType == 8957 || requestType == 8954) {
			if (!hasCameraP) {
				permissions.add(Manifest.permission.CAMERA);
			}
			if (!hasMicP) {
				permissions.add(Manifest.permission.RECORD_AUDIO);
			}
			if (!hasPhoneP) {
				permissions.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (!hasBluetoothP) {
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
			if (!hasNotificationP) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		} else if (requestType == 8958) {
			if (!hasNotificationP) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		// When nothing is missing, no request is made, so no permission result callback will
		// arrive.
		if (permissions.size() > 0) {

			ActivityCompat.requestPermissions(
					this,
					permissions.toArray(new String[permissions.size()]),
					requestType
			);
		}
	}


	/**
	 * Mirrors registerServiceListeners for each interface the subclass implements. It dereferences
	 * connectionService, so it must run while bound, before unbindService.
	 */
	protected void unregisterServiceListeners() {
		if (this instanceof XmppConnectionService.RosterListener) {
			connectionService.removeRosterListener();
		}
		if (this instanceof XmppConnectionService.AccountListener) {
			connectionService.removeAccountListener();
		}
		if (this instanceof XmppConnectionService.ConversationListener) {
			connectionService.removeConversationListener();
		}
		if (this instanceof XmppConnectionService.PresenceUpdateListener) {
			connectionService.removePresenceUpdateListener();
		}
		if (this instanceof XmppConnectionService.MessageListener) {
			connectionService.removeMessageListener();
		}
		if (this instanceof ServiceListener) {
			connectionService.removeServiceListener();
		}
		if (this instanceof XmppConnectionService.JingleListener) {
			connectionService.removeJingleListener();
		}
		if (this instanceof BackgroundListener) {
			connectionService.removeBackgroundListener();
		}
	}

	/**
	 * Each listener interface the subclass implements is handed to the matching setter on the
	 * service. serviceConnection and onStart guard it with serviceStarted so it runs once per
	 * start.
	 */
	protected void registerServiceListeners() {
		if (this instanceof XmppConnectionService.RosterListener) {
			connectionService.setRosterListener(((XmppConnectionService.RosterListener) this));
		}
		if (this instanceof XmppConnectionService.AccountListener) {
			connectionService.setAccountListener((XmppConnectionService.AccountListener) this);
		}
		if (this instanceof XmppConnectionService.ConversationListener) {
			connectionService.setConversationListener((XmppConnectionService.ConversationListener) this);
		}
		if (this instanceof XmppConnectionService.PresenceUpdateListener) {
			connectionService.setPresenceUpdateListener((XmppConnectionService.PresenceUpdateListener) this);
		}
		if (this instanceof XmppConnectionService.MessageListener) {
			connectionService.setMessageListener((XmppConnectionService.MessageListener) this);
		}
		if (this instanceof ServiceListener) {
			connectionService.setServiceListener((ServiceListener) this);
		}
		if (this instanceof XmppConnectionService.JingleListener) {
			connectionService.setJingleListener((XmppConnectionService.JingleListener) this);
		}
		if (this instanceof BackgroundListener) {
			connectionService.setBackgroundListener((BackgroundListener) this);
		}
	}

	/**
	 * Runs on the thread started by onCreate. Without a user id it resets and returns. The
	 * database is created lazily, and an auth user must exist before the connection listener is
	 * added.
	 */
	private static void setupPresence(final Context context) {
		String userId = CallService.getDefaultInstance().getUserId(context);

		if (userId == null) {
			synchronized (presenceLock) {
				onlineStatus = false;
			}
			return;
		}
		if (database == null) {
			// The server URL reported by CallService also serves as the FirebaseApp name, so a
			// later call can find the same app with getInstance.
			String dbUrl = CallService.getDefaultInstance().getServerUrl("firebase", context.getApplicationContext());
			FirebaseApp appFire = null;
			try {
				if (dbUrl == null) {
					dbUrl = "https://presence-db.example/";
				}
				// getInstance throws when no app with that name exists yet, which sends the first
				// call into the catch block to create it.
				appFire = FirebaseApp.getInstance(dbUrl);
			} catch (Exception e) {
				// When remote config is not set up yet, it is created here with a one-hour minimum
				// fetch interval and the bundled defaults, because the app id and API key below
				// come from it.
				if (XmppConnectionService.remoteConfig == null) {
					XmppConnectionService.remoteConfig = FirebaseRemoteConfig.getInstance();
					FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60 * 60).build();

					XmppConnectionService.remoteConfig.setConfigSettingsAsync(configSettings);
					XmppConnectionService.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
				}


				FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
				builder.setApplicationId(XmppConnectionService.remoteConfig.getString("users_list_db_appid"))
						.setApiKey(XmppConnectionService.remoteConfig.getString("users_list_db_apikey"))
						.setDatabaseUrl(dbUrl);
				appFire = FirebaseApp.initializeApp(context.getApplicationContext(), builder.build(), dbUrl);
			}
			FirebaseAuth mAuth = FirebaseAuth.getInstance(appFire);
			// With no signed-in user, a single anonymous sign-in is started and setup stops.
			// Clearing onlineStatus lets a later onCreate finish setup once the user exists.
			if (mAuth.getCurrentUser() == null) {
				if (!signingIn) {
					signingIn = true;
					mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							signingIn = false;
						}
					});
					synchronized (presenceLock) {
						onlineStatus = false;
					}
				}

				return;
			} else {
				database = FirebaseDatabase.getInstance(appFire);
			}
		}

		final DatabaseReference lastSeenRef = database.getReference("profilesinfo").child("aw" + userId).child("lg");
		// The ".info/connected" reference is created once and reused, while a new listener
		// replaces presenceListener on each call.
		if (connectedRef == null)
			connectedRef = database.getReference(".info/connected");

		presenceListener = new ValueEventListener() {

			@Override
			public void onCancelled(DatabaseError error) {
				synchronized (presenceLock) {
					onlineStatus = false;
				}
			}

			@Override
			public void onDataChange(DataSnapshot snapshot) {

				// ".info/connected" holds a boolean.
				boolean connected = snapshot.getValue(Boolean.class);
				if (connected) {
					// 0 marks the user online, and the on-disconnect server timestamp becomes the
					// last-seen time if the connection drops.
					lastSeenRef.setValue(0L);
					lastSeenRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
					connectedFlag = true;
				} else if (connectedFlag) {
					synchronized (presenceLock) {
						onlineStatus = false;
					}
					connectedFlag = false;
					connectedRef.removeEventListener(this);
				}
			}

		};
		connectedRef.addValueEventListener(presenceListener);
	}

	private void initAds() {
		// The loaded flag is reset whenever the fetched value is non-empty or differs from the
		// stored one. With a non-empty value, every call therefore repeats the setup below.
		String _adsConfig = XmppConnectionService.remoteConfig.getString(
				"ad_networks_config");
		if (!_adsConfig.equals("") || !adsConfig.equals(_adsConfig)) {
			adsConfig = _adsConfig;
			adsConfigLoaded.set(false);
		}
		// getAndSet lets only one caller through after each reset, even when several activities
		// call initAds.
		if (!adsConfigLoaded.getAndSet(true)) {
			// The fixed device id list is stored in Global before the ad SDK starts, so it is in
			// place when the SDK initialises.
			Global.testDevicesIdsAds = Arrays.asList("DCBCD846A90E77EA3E9A65B12CFD2DE4",
					"87331DEF75FF1631A21CE988A991EC95", "12A80869F2833349D6EC4F9CC290AE83",
					"F5EDC8D6AF778ED2EDB253BAF4529E92", "BF2673737F4DB8987ABEBB507F17B752", "A8AABCB925184D54C6E2EE7332598B9B",
					"4EF7B7E367DE6AA7F953A387AEF3394B", "45AA703FAC8A1FB3A69580F8934228B5", "6B172C604694573F0C122E8FE2BBA4C4",
					"AF4428E878A61642934785C713E8DA1E", "137DB56808DBDDA2901DEF3EF337A380");
			// After the SDK starts, the application's app-open ad switch is set from the
			// "app_open_ads_enabled" remote flag.
			CallActivity.initializeMobileAdsSdk(this);

			//load ads global configs
			boolean adsEnabled = XmppConnectionService.remoteConfig.getBoolean(
					"app_open_ads_enabled");
			((AnalyticsApplication) this.getApplication()).setAdsEnabled(adsEnabled);
		}
	}

	private boolean shouldShowInterstitial() {

		SharedPreferences shr = Global.getSharedPreference(
				getApplicationContext()).preferences;

		// Despite its name, this preference holds the next time an attempt is allowed, not the
		// time of the last one.
		long lastAdsTryTime = shr.getLong("lastAdsTryTime", 0);

		long now = System.currentTimeMillis();
		// Example: a call at 100000 ms stores 130000 and returns true. A call at 120000 sees
		// 130000 > 120000 and returns false. A call at 130000 is allowed again.
		if (lastAdsTryTime > now) {
			return false;
		}

		adsAllowed = false;
		long minInterval = 30000;
		shr.edit().putLong("lastAdsTryTime", now + minInterval).apply();

		return true;
	}

	private final String interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * onUserLeaveHint clears this in ConversationActivity when the app goes to the background.
	 */
	boolean conversationFlag;

	/**
	 * Writes the static fields, so an interstitial loaded by one activity can be shown by any
	 * other.
	 */
	InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
		@Override
		public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
			interstitialLoadFailed = true;
			interstitialAd = null;
		}

		@Override
		public void onAdLoaded(@NonNull InterstitialAd ad) {
			interstitialLoadFailed = false;
			interstitialAd = ad;
		}
	};

	FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {

			// After an ad is dismissed, the next interstitial is preloaded only if the 30-second
			// throttle allows it and none is cached.
			if (shouldShowInterstitial()) {
				if (interstitialAd == null) {
					AdRequest adRequest =
							new AdRequest.Builder().build();

					InterstitialAd.load(
							XmppActivity.this,
							interstitialAdUnitId,
							adRequest,
							interstitialLoadCallback);
				}
			}
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {

		}

		@Override
		public void onAdShowedFullScreenContent() {
			// The shown ad is dropped, so the next dismissal can start a new load.
			interstitialAd = null;
		}
	};


	/**
	 * InviteRequest.send passes this callback to the service. Status codes are shown as toasts on
	 * the UI thread, and a result opens the new conversation, which finishes this activity, before
	 * the toast.
	 */
	private ResultCallback<Session> uiCallback = new ResultCallback<Session>() {

		@Override
		public void onStatus(final int message, Session element) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(XmppActivity.this, message, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onResult(Session conversation) {
			openConversation(conversation);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(XmppActivity.this, R.string.invitation_sent, Toast.LENGTH_LONG).show();
				}
			});

		}

	};
	/**
	 * rewardedAd is shared by all activities. loadRewardAd replaces it, and it is cleared after
	 * being shown or once it is older than 30 minutes.
	 */
	public static RewardedAd rewardedAd;
	/**
	 * In-memory reward balance. It is persisted under "p_rewards", lowered by showRewardDialog,
	 * raised by onUserEarnedReward and reloaded when a reward ad load starts.
	 */
	public static int rewardsLeft = 40;
	public static int defaultRewards = 40;
	public static long lastRewardAdTime = 0;
	public static String rewardAdUnitId = "ca-app-pub-0000000000000000/1111111111";

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The count rises before the call, even when the launch then fails.
		activityStartCount++;
		try {
			// A SecurityException, for example from a target that is not exported, is swallowed so
			// the caller carries on without the result.
			super.startActivityForResult(intent, requestCode);
		} catch (final SecurityException e) {

		}
	}

	@Override
	protected void onStart() {
		// When the binding survived an earlier stop, listeners are registered and onServiceBound
		// is called directly, since no connect callback will arrive.
		super.onStart();
		this.paused = false;
		XmppConnectionService.uiInForeground = true;
		if (!this.serviceBound) {
			bindConnectionService();
		} else {
			if (!serviceStarted) {
				registerServiceListeners();
				serviceStarted = true;
			}
			onServiceBound();
		}
		if (friendRequestReceiver != null) {
			IntentFilter iF = new IntentFilter();
			iF.addAction(newFriendAction);

			// When both the device and the target SDK are API 34 or later, a receiver registered
			// at runtime must state whether it is exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				registerReceiver(friendRequestReceiver, iF, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(friendRequestReceiver, iF);
			}
			receiverRegistered = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		this.paused = true;
		if (this.serviceBound) {
			if (this.serviceStarted) {
				unregisterServiceListeners();
				serviceStarted = false;
			}
			unbindService(this.serviceConnection);
			this.serviceBound = false;
		}
		// receiverRegistered prevents unregistering a receiver that was never registered, which
		// would throw.
		if (receiverRegistered) {
			unregisterReceiver(friendRequestReceiver);
		}
		receiverRegistered = false;
	}


	public static String newFriendAction = "awaction_new_friend";

	@Override
	public void onResume() {
		super.onResume();
		this.paused = false;
		XmppActivity.syncTokenAsync(this);
		XmppConnectionService.uiInForeground = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
		XmppConnectionService.uiInForeground = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// Example: with the count at 0, pressing home makes it -1, so the user goes offline and
		// the count returns to 0. After one startActivityForResult the count is 1, so the next
		// leave hint only brings it back to 0.
		activityStartCount--;
		if (activityStartCount == -1) {
			goOffline(this);
			activityStartCount = 0;
			if (this instanceof ConversationActivity) {
				conversationFlag = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back from one of these screens while it is the root of its task leaves the app, so
		// presence is marked offline first.
		if ((this instanceof ConversationActivity || this instanceof StartConversationActivity || this instanceof InviteContactActivity) && this.isTaskRoot()) {
			goOffline(this);
		}
		super.onBackPressed();
	}


	/**
	 * Called after each connect and on every onStart while still bound, so implementations may run
	 * more than once.
	 */
	abstract void onServiceBound();

	public void setRewardsBadge(MenuItem giftMenu, Context context) {
		giftMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// The menu icon must be a LayerDrawable, or this cast throws. The badge shows rewardsLeft
		// even when it has gone negative.
		BadgeUtils.setBadgeCount(this, ((LayerDrawable) giftMenu.getIcon()), rewardsLeft);
	}

	public void updateBadgeMenuItem(MenuItem menuItemBadge, Context context) {

		// Reads the unread count from the database on the calling thread.
		int unreadCnt = DatabaseBackend.getInstance(context).getUnreadCount();

		menuItemBadge.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// With a count of zero the icon is left as it was, so an earlier badge is not cleared
		// here.
		if (unreadCnt > 0) {
			// Update LayerDrawable's BadgeDrawable
			BadgeUtils.setBadgeCount(this, ((LayerDrawable) menuItemBadge.getIcon()), unreadCnt);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			// Request code 500 sends the settings result to the quit check in onActivityResult.
			startActivityForResult(intent, 500);
		} else if (item.getItemId() == R.id.action_account) {
			Intent intent = new Intent(this, ManageAccountActivity.class);

			startActivity(intent);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.action_pending_invite) {
			Intent inviteIntent = new Intent(getApplicationContext(), PendingInviteContactActivity.class);
			inviteIntent.putExtra("multiple", false);
			startActivity(inviteIntent);
			return true;
		} else if (item.getItemId() == R.id.action_rewards) {
			// The rewards item always shows the dialog, because forced=true skips the usual
			// conditions.
			showRewardDialog(true);
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	private BroadcastReceiver friendRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to newFriendAction. When the invite notification preference is off, a
			// centred toast is shown instead. Example: stored counts 0 through 5 each show a toast
			// and store one more, so at 6 the toasts stop.
			String action = intent.getAction();
			if (!action.equals(newFriendAction))
				return;

			if (!Global.getSharedPreference(getApplicationContext()).preferences.getBoolean("notification_invite_request", true)) {
				int toastCount = Global.getSharedPreference(getApplicationContext()).preferences.getInt("toastOnNewRequest", 0);
				if (toastCount <= 5) {
					Toast toast = Toast.makeText(context, "You have new friend request.", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					toastCount = Global.getSharedPreference(context).preferences.getInt("toastOnNewRequest", 0);
					Global.getSharedPreference(context).preferences.edit().putInt("toastOnNewRequest", toastCount + 1).apply();
				}
			}

			// The invite screen handles new requests itself, so the menu is refreshed only for
			// other activities.
			if (context instanceof InviteContactActivity)
				return;

			XmppActivity.this.invalidateOptionsMenu();
		}
	};
	/**
	 * True between registerReceiver in onStart and unregisterReceiver in onStop.
	 */
	private boolean receiverRegistered = false;

	/**
	 * False between onStart or onResume and the next onPause or onStop.
	 */
	private boolean paused = true;


	/**
	 * Subclasses redraw here. It always runs on the UI thread, through uiRefreshRunnable.
	 */
	protected abstract void onUiRefresh();

	/**
	 * Starts at 0, so the first scheduleUiUpdate always refreshes at once.
	 */
	private long lastUiUpdateTime = 0;
	/**
	 * Created on the thread that constructs the activity, so delayed refreshes run on that
	 * thread's looper.
	 */
	private Handler uiHandler = new Handler();
	private Runnable uiRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			lastUiUpdateTime = SystemClock.elapsedRealtime();
			onUiRefresh();
		}
	};

	// Refreshes the UI at most every 500 ms.
	protected final void scheduleUiUpdate() {

		// Example: last refresh at 1000 ms and a call at 1200 gives elapsed 200, so a refresh is
		// posted for 300 ms later. A call at 1700 refreshes at once. Removing pending posts first
		// merges a burst of calls into one refresh.
		long elapsed = SystemClock.elapsedRealtime() - lastUiUpdateTime;
		if (elapsed > 500L) {
			uiHandler.removeCallbacks(uiRefreshRunnable);
			runOnUiThread(uiRefreshRunnable);
		} else {
			uiHandler.removeCallbacks(uiRefreshRunnable);
			uiHandler.postDelayed(uiRefreshRunnable, 500 - elapsed);
		}
	}

	public boolean showRewardDialog(boolean forced) {
		AlertDialog.Builder alert = null;
		// A non-null rewardDialog means a reward dialog from this instance is still open, so no
		// second one is built.
		if (rewardDialog != null) {
			return false;
		}

		boolean dialogShown = false;
		// Example: with rewardsLeft at 1 and not forced, no dialog appears and the balance drops
		// to 0. The next call shows the dialog if an ad is loaded. With no ad, the balance goes to
		// -1, 0 is stored and false is returned.
		if ((rewardsLeft <= 0 && rewardedAd != null) || forced) {
			alert = new AlertDialog.Builder(this);
			// Because the dialog cannot be cancelled, only its two buttons close it, and each
			// clears this reference.
			rewardDialog = alert;
			String message = "Out of free rewards! \nWatch this video or come back tomorrow to free rewards.";
			if (forced)
				message = "Watch this video to get rewards or come back daily to get free rewards.\n\nNote: use this rewards to view more users profile, invite, live matching";
			alert
					.setMessage(message)
					.setTitle("Rewards")
					.setIcon(R.drawable.gift_black)
					.setCancelable(false)
					.setPositiveButton("Watch video", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							if (isFinishing()) {
								return;
							}
							if (dialog != null) {
								dialog.cancel();
							}
							// Taken before the ad is shown. onUserEarnedReward raises rewardsLeft
							// during playback, so a positive difference after dismissal means the
							// reward was earned.
							final int currentRewards = rewardsLeft;
							if (rewardedAd != null) {

								rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder alert = new AlertDialog.Builder(XmppActivity.this);
												alert
														.setMessage((rewardsLeft - currentRewards) <= 0 ? "Rewards not completed successfuly. Try again later." : "Congrats! You are rewarded. Continue to enjoy view users profile and invite them")
														.setTitle("Rewards")

														.setIcon(R.drawable.gift_black)
														.setCancelable(true)
														.setPositiveButton("Okay", null);
												alert.show();
												// A rewarded ad is dropped after one showing, so the
												// next loadRewardAd fetches a new one.
												rewardedAd = null;

											}
										});

									}

									@Override
									public void onAdFailedToShowFullScreenContent(AdError adError) {
										// Called when fullscreen content failed to show.

									}

									@Override
									public void onAdImpression() {
										// Called when an impression is recorded for an ad.

									}

									@Override
									public void onAdShowedFullScreenContent() {
										// Called when fullscreen content is shown.

									}
								});
								// The activity is passed as the earned-reward listener.
								rewardedAd.show(XmppActivity.this, XmppActivity.this);


							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder alert = new AlertDialog.Builder(XmppActivity.this);
										alert
												.setMessage("No reward video available. Try after some time!")
												.setTitle("Rewards")

												.setIcon(R.drawable.gift_black)
												.setCancelable(true)
												.setPositiveButton("Okay", null);
										alert.show();
									}
								});
							}

							// Cleared as soon as the ad starts or the "no video" notice is posted,
							// not when the ad closes.
							rewardDialog = null;
						}

					})
					.setNeutralButton("No Thanks", new DialogInterface.OnClickListener() {


						public void onClick(DialogInterface dialog, int whichButton) {
							if (isFinishing()) {
								return;
							}
							if (dialog != null) {
								dialog.cancel();
							}
							rewardDialog = null;
						}
					}).show();
			dialogShown = true;
		}

		// Neither forced nor shown means the action spends one reward. The stored value is clamped
		// at 0 while the in-memory balance may go negative.
		if (!forced && !dialogShown) {
			rewardsLeft--;
			this.getPreferences().edit().putInt("p_rewards", rewardsLeft >= 0 ? rewardsLeft : 0).apply();
		}
		return dialogShown;
	}

	/**
	 * The builder of the open reward dialog, used only as an "already showing" marker.
	 */
	AlertDialog.Builder rewardDialog = null;

	@Override
	public void onUserEarnedReward(@NonNull RewardItem reward) {
		rewardsLeft += reward.getAmount();
		this.getPreferences().edit().putInt("p_rewards",  rewardsLeft).apply();
		invalidateOptionsMenu();
	}

}
