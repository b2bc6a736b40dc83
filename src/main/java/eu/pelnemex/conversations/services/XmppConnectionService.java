/*
 * Android service that owns every account's XmppConnection, starting one per enabled account in
 * onCreate and again whenever reconnectAccount is called. Connection threads call back into
 * onRosterItems, onPresence, onMessage and onAccountStatusChanged, which update contacts, sessions
 * and the DatabaseBackend and then notify whichever screen holds the matching listener slot.
 * Screens bind through LocalBinder and call the public methods to send stanzas, manage sessions
 * and friends, and sync the roster with Firebase. Most friend, message and Firebase roster actions
 * use the first entry of accounts, so at least one account must exist before they are called.
 */
package eu.pelnemex.conversations.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ui.ResultCallback;
import avatar.AvatarLoader;
import avatar.DataStore;
import database.DatabaseBackend;
import database.FileBackend;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.firebase.model.FirebaseRoster;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import listeners.BackgroundListener;
import listeners.IqResponseListener;
import listeners.ServiceListener;
import stanzas.IqPacket;
import xml.Element;
import xmpp.Account;
import xmpp.AccountOwner;
import org.bradarex.apprtc.CallService;
import upload.UploadRequest;
import xmpp.Contact;
import xmpp.Message;
import xmpp.Session;

/**
 * Keeps one XMPP connection per enabled account, stores accounts, friend requests and messages
 * in the DatabaseBackend, and tells the bound screens through their listener slots.
 */
public class XmppConnectionService extends Service {

    public static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    public static boolean isTablet;
    public static boolean showLargePictures;
    /** Base of the profile picture URLs: base + id + "/picture?type=" + size. */
    public static String graph_google_url = "https://graph.facebook.com/";
    /** When a remote was last found unreachable, by its JID or prefixed id. */
    public static final Map<String, Date> invalidRemotes = new ConcurrentHashMap<>();
    public static boolean uiInForeground;
    public static boolean sessionStarted;
    public static boolean isRunning;

    public DatabaseBackend databaseBackend;
    private final IqGenerator iqGenerator = new IqGenerator();
    public final FriendRequests friendRequests = new FriendRequests();
    public AccountListener accountListener;
    /**
     * Null until initFirebaseRoster finds an account.
     */
    public DatabaseReference rosterReference;
    private final DataStore dataStore = new DataStore();
    /**
     * Sized in bytes, not entries: a 256 MB heap gives a 32 MB cache, and sizeOf counts each
     * bitmap's bytes, so a 96 x 96 bitmap at 4 bytes a pixel takes 36864.
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private FileBackend fileBackend;
    private final NotificationService notificationService = new NotificationService();
    private final AvatarLoader avatarLoader = new AvatarLoader(this);
    /**
     * One worker thread, so the roster sync tasks queued by pushFirebaseRoster run one after
     * another in queue order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RosterListener rosterListener;
    private MessageListener messageListener;
    private ConversationListener conversationListener;
    private PresenceUpdateListener presenceUpdateListener;
    private JingleListener jingleListener;
    private ServiceListener serviceListener;
    private BackgroundListener backgroundListener;
    /**
     * Copy-on-write so connection threads may add sessions while screens iterate the list.
     */
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final SessionManager sessionManager = new SessionManager();
    private final PresenceGenerator presenceGenerator = new PresenceGenerator();
    private final List<Account> accounts = new ArrayList<>();
    /**
     * At most one live connection per account: reconnectAccount removes and closes the old one
     * before putting the new one.
     */
    private final Map<Account, XmppConnection> connections = new ConcurrentHashMap<>();
    private final IBinder binder = new LocalBinder();

    public interface RosterListener {
        void onRosterChanged();
    }

    public interface AccountListener {
        void onAccountUpdated(Account account);
    }

    public interface ConversationListener {
        void onConversationUpdate();
    }

    public interface PresenceUpdateListener {
        void onPresenceUpdate();
    }

    public interface JingleListener {
    }

    /** A screen that refreshes when the accounts change: it takes the account listener slot. */
    public interface OnAccountUpdate extends AccountListener {
        void onBackendConnected();

        /**
         * Any account change simply reruns onBackendConnected, so such screens reload everything.
         */
        @Override
        default void onAccountUpdated(Account account) {
            onBackendConnected();
        }
    }

    /** The roster listener under the name StartConversationActivity implements. */
    public interface UpdateListener extends RosterListener {
    }

    public interface RosterFetchCallback {
        void onFetched();
    }

    public interface MessageListener {
        void onMessageReceived(Account account, Jid from, String body);
    }

    public class LocalBinder extends Binder {
        public XmppConnectionService getService() {
            // Returns this same service instance, so a bound screen calls its methods directly.
            return XmppConnectionService.this;
        }
    }

    /** Sent friend requests, by bare JID, so searches can hide them. */
    public static class FriendRequests {
        /**
         * A synchronized set; entries are added only by sendFriendRequest and leave only through
         * clearSentRequests.
         */
        private final Set<String> sent = Collections.synchronizedSet(new HashSet<String>());

        public boolean isRequestSent(String bareJid) {
            return sent.contains(bareJid);
        }

        public void clearSentRequests() {
            sent.clear();
        }
    }

    /** Builds presence stanzas. */
    public static class PresenceGenerator {
        /** A subscription request to the contact's bare JID. */
        public Element requestPresenceUpdatesFrom(Contact contact) {
            return new Element("presence").setAttribute("to", contact.getJid().toBareJid().toString()).setAttribute("type", "subscribe");
        }
    }

    /** Tells the user about messages that arrive while no chat shows them. */
    public class NotificationService {
        public void push(Message message) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an id that already exists makes no second channel, so
                // this can run on each push.
                manager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The id is the hash of the contact's bare JID, so a new message from the same contact
            // replaces its earlier notification while other contacts get their own; an empty
            // Intent is used when the package has no launch intent.
            manager.notify(message.getCounterpart().toBareJid().hashCode(), new NotificationCompat.Builder(XmppConnectionService.this, "messages")
                    .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(message.getConversation().getName())
                    .setContentText(message.getBody()).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(XmppConnectionService.this, 0, launch != null ? launch : new Intent(), PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }
    }

    /** Keeps open sessions in step with roster changes. */
    public class SessionManager {
        /** Drops the contact's open sessions, so they are loaded afresh. */
        public void detachContact(Contact contact) {
            // Iterates a snapshot of the copy-on-write list, so removing inside the loop is
            // allowed.
            for (Session session : sessions) {
                if (session.getAccount() == contact.getAccount() && session.getJid().toBareJid().equals(contact.getJid())) {
                    sessions.remove(session);
                }
            }
        }

        public void detachSession(Session session) {
            sessions.remove(session);
        }
    }

    /** Builds the IQ stanzas the screens send. */
    public static class IqGenerator {
        public IqPacket generateRosterAdd(Contact contact) {
            IqPacket iq = iq("set");
            iq.query().setAttribute("xmlns", "jabber:iq:roster").addChild("item")
                    .setAttribute("jid", contact.getJid().toBareJid().toString()).setAttribute("name", contact.getDisplayName());
            return iq;
        }

        /** Stores the request's value in the account's private XML storage. */
        public IqPacket generateRequest(UploadRequest request) {
            IqPacket iq = iq("set");
            iq.query().setAttribute("xmlns", "jabber:iq:private").addChild("upload").setAttribute("xmlns", "upload:value")
                    .setContent(request.getValue());
            return iq;
        }

        public IqPacket generateRosterRemove(Jid jid) {
            IqPacket iq = iq("set");
            iq.query().setAttribute("xmlns", "jabber:iq:roster").addChild("item")
                    .setAttribute("jid", jid.toBareJid().toString()).setAttribute("subscription", "remove");
            return iq;
        }
    }

    /**
     * Only the type is set here; XmppConnection.sendIqPacket adds the id when the packet is sent.
     */
    static IqPacket iq(String type) {
        IqPacket iq = new IqPacket();
        iq.setIqAttribute("type", type);
        return iq;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Defaults are set before fetching, so values read before the fetch completes come from
        // the bundled XML.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetchAndActivate();
        isRunning = true;
        databaseBackend = DatabaseBackend.getInstance(this);
        // Stored accounts load first; the preference-based account below is made only when none is
        // stored and both USER_ID and XMPP_PWD exist.
        accounts.addAll(getDatabaseBackend().getAccounts());
        SharedPreferences prefs = getPreferences();
        String userId = prefs.getString("USER_ID", null), password = prefs.getString("XMPP_PWD", null);
        if (accounts.isEmpty() && userId != null && password != null) {
            try {
                // The account that the backend registered at sign-in: aw<USER_ID>@<XMPP_SERVER>.
                Account account = new Account(Jid.fromParts("aw" + userId, prefs.getString("XMPP_SERVER", null), null), password);
                account.setOption(Account.OPTION_ENABLED, true);
                databaseBackend.createAccount(account);
                accounts.add(account);
            } catch (InvalidJidException ignored) {
            }
        }
        // Sessions load for every account, disabled ones too, but only enabled accounts get a
        // connection.
        for (Account account : accounts) {
            sessions.addAll(databaseBackend.getActiveSessions(account));
            if (account.isOptionSet(Account.OPTION_ENABLED)) {
                reconnectAccount(account);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below lets the system restart the service with a null intent, hence the
        // null checks.
        if (intent != null && "CHAT_MESSAGE".equals(intent.getAction())) {
            processChatMessage(this, intent.getStringExtra("remoteName"), intent.getStringExtra("remoteId"), intent.getStringExtra("body"), intent.getStringExtra("fbId"));
            updateConversationUi();
        } else if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            // Every connection is closed before stopping, and START_NOT_STICKY keeps the system
            // from restarting the service.
            for (XmppConnection connection : connections.values()) {
                connection.disconnect();
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Closing connections first ends their read loops without status reports; after shutdown
        // the executor accepts no more sync tasks.
        for (XmppConnection connection : connections.values()) {
            connection.disconnect();
        }
        executor.shutdown();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public DatabaseBackend getDatabaseBackend() {
        return databaseBackend;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    public FileBackend getFileBackend() {
        // Created on first use and shares the service's bitmap cache.
        if (fileBackend == null) {
            fileBackend = new FileBackend(this, bitmapCache);
        }
        return fileBackend;
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /** The avatar loader of the screens. */
    public AvatarLoader getAvatarLoader() {
        return avatarLoader;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    /** The URL of the Firebase database that holds the profiles. */
    public String getProfileDatabase() {
        // Falls back to a fixed URL when CallService returns none.
        String url = CallService.getDefaultInstance().getServerUrl("firebase", this);
        return url != null ? url : "https://presence-db.example/";
    }

    public void updateMessage(Message message) {
        databaseBackend.writeMessage(message, null);
        updateConversationUi();
    }

    public void markMessage(Message message, int status) {
        databaseBackend.writeMessage(message, status);
        updateConversationUi();
    }

    public IqGenerator getIqGenerator() {
        return iqGenerator;
    }

    public PresenceGenerator getPresenceGenerator() {
        return presenceGenerator;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public boolean hasInternetConnection() {
        // No active network gives null, which counts as offline.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showToast(final int resId) {
        // Posted to the main looper so connection threads can call it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores a message that arrived outside the XMPP stream (a push, a call note) as an unread
     * message from the contact, adding the contact when it is unknown.
     */
    public static void processChatMessage(Context context, String name, String jid, String body, String fbId) {
        // Static and opening the DatabaseBackend itself, so it works without a running service
        // instance. The message goes to the first stored account; with no account, no body or a
        // JID that can't be parsed, nothing is stored. An unknown sender is saved with status "1",
        // the status onPresence gives to an incoming friend request.
        DatabaseBackend db = DatabaseBackend.getInstance(context);
        List<Account> accounts = db.getAccounts();
        if (accounts.isEmpty() || body == null) {
            return;
        }
        try {
            Jid from = Jid.fromString(jid).toBareJid();
            if (!db.hasContact(from.toString())) {
                db.saveContact(name, from.toString(), "1", fbId, null);
            }
            db.addMessage(accounts.get(0), from, body);
        } catch (InvalidJidException ignored) {
        }
    }

    /** The welcome, a received message in the contact's chat (no friend request). */
    public void sendWelcomeMessage(String contactJid, String body, String senderName) {
        // Needs at least one account. The session is opened so the chat lists the contact, and the
        // screen refreshes even when the JID can't be parsed.
        try {
            Jid from = Jid.fromString(contactJid).toBareJid();
            databaseBackend.addMessage(accounts.get(0), from, body);
            findOrCreateSession(accounts.get(0), from, false);
        } catch (InvalidJidException ignored) {
        }
        updateConversationUi();
    }

    /** An http URL as it is, a numeric id to append to graph_google_url, else null. */
    public static String resolvePictureUrl(String picture, Context context, String size, String gender) {
        if (picture == null || picture.isEmpty()) {
            return null;
        }
        // For example "12345" and a string starting with "http" are returned unchanged, while
        // "abc" gives null.
        return picture.startsWith("http") || picture.matches("[0-9]+") ? picture : null;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /** The MREC size, or the anchored adaptive banner for the screen width. */
    public static AdSize getAdSize(Context context, boolean mrec) {
        // Width in dp is pixels over density: 1080 px at density 3 gives a 360 dp banner.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return mrec ? AdSize.MEDIUM_RECTANGLE
                : AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (metrics.widthPixels / metrics.density));
    }

    /** Loads a banner into the container, when there is one. */
    public static void loadAds(Activity activity, ViewGroup container) {
        AdView adView = new AdView(activity);
        adView.setAdSize(getAdSize(activity, false));
        adView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
        if (container != null) {
            // Earlier views are removed so the container shows only this banner.
            container.removeAllViews();
            container.addView(adView);
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    // Accounts.

    public List<Account> getAccounts() {
        return accounts;
    }

    public Account findAccount(Jid jid) {
        // Compares bare JIDs, so a full JID with a resource still finds its account.
        for (Account account : accounts) {
            if (account.getJid().toBareJid().equals(jid.toBareJid())) {
                return account;
            }
        }
        return null;
    }

    /** The bare JIDs of all known contacts, for address completion. */
    public List<String> getKnownAccounts() {
        List<String> known = new ArrayList<>();
        for (Account account : accounts) {
            // Contacts of all accounts in account order; the same contact on two accounts appears
            // twice.
            for (Contact contact : account.getRoster().getContacts()) {
                known.add(contact.getJid().toString());
            }
        }
        return known;
    }

    public List<String> getKnownAccountJids() {
        List<String> jids = new ArrayList<>();
        for (Account account : accounts) {
            jids.add(account.getJid().toString());
        }
        return jids;
    }

    public void saveAccount(Account account) {
        databaseBackend.updateAccount(account);
    }

    /** Reconnects every enabled account that is neither online nor connecting. */
    public void refreshState() {
        for (Account account : accounts) {
            // UNAUTHORIZED, OFFLINE and SERVER_NOT_FOUND accounts are all retried;
            // reconnectAccount still checks the enabled option and marks the account DISABLED when
            // it is unset.
            if (account.getStatus() != Account.State.ONLINE && account.getStatus() != Account.State.CONNECTING
                    && account.getStatus() != Account.State.DISABLED) {
                reconnectAccount(account);
            }
        }
    }

    /** Saves the account and connects or disconnects it to match option 1 (enabled). */
    public void updateAccount(Account account) {
        // reconnectAccount drops the current connection and starts a new one only when the account
        // is enabled, so this also disables.
        getDatabaseBackend().updateAccount(account);
        reconnectAccount(account);
        onAccountStatusChanged(account);
    }

    public void deleteAccount(Account account) {
        // Disconnecting first stops the connection thread before the account leaves the list and
        // the database.
        disconnect(account);
        accounts.remove(account);
        getDatabaseBackend().deleteAccount(account);
        onAccountStatusChanged(account);
    }

    /** An account stops connecting; a contact is blocked, as a pending request is. */
    public void disableAccountOwner(AccountOwner owner) {
        // A contact is blocked locally, stored with status "2" and sent an unsubscribed presence;
        // the account path below does not run for it.
        if (owner instanceof Contact) {
            ((Contact) owner).setOption(Contact.OPTION_BLOCKED, true);
            updateContactStatus((Contact) owner, "2");
            sendFriendStatus((Contact) owner, "2");
            return;
        }
        owner.getAccount().setOption(Account.OPTION_ENABLED, false);
        updateAccount(owner.getAccount());
    }

    /** An account is deleted; a contact is deleted (the friends list's Delete): roster, rows, messages, chat, status "2". */
    public void deleteAccountOwner(AccountOwner owner) {
        if (owner instanceof Contact) {
            Contact contact = (Contact) owner;
            deleteContact(contact);
            // The local part minus "aw" gives back the roster user id. For example,
            // aw123 becomes 123, which is used for the roster and details rows.
            databaseBackend.deleteRosterEntry(contact.getJid().getLocalpart().replace("aw", ""));
            databaseBackend.removeContact(contact.getJid().getLocalpart().replace("aw", ""));
            databaseBackend.removeMessages(contact.getJid().toBareJid().toString());
            // The session is looked up, or made, so it can be removed and archived; removeSession
            // and closeConversation each refresh the conversation screen.
            Session session = findOrCreateSession(contact.getAccount(), contact.getJid().toBareJid(), false);
            if (session != null) {
                removeSession(session);
                closeConversation(session);
            }
            updateContactStatus(contact, "2");
            return;
        }
        deleteAccount(owner.getAccount());
    }

    public void reconnectAccount(Account account) {
        // The old connection is always dropped first, so calling this on a connected account
        // restarts it.
        disconnect(account);
        if (!account.isOptionSet(Account.OPTION_ENABLED)) {
            account.setStatus(Account.State.DISABLED);
            return;
        }
        // The host comes from the XMPP_SERVER preference, defaulting to the JID's domain; the JID
        // itself is unchanged.
        String host = getPreferences().getString("XMPP_SERVER", account.getJid().getDomainpart());
        XmppConnection connection = new XmppConnection(this, account, host);
        connections.put(account, connection);
        // Each connection runs on its own new thread until its socket closes.
        new Thread(connection).start();
    }

    private void disconnect(Account account) {
        XmppConnection connection = connections.remove(account);
        if (connection != null) {
            connection.disconnect();
        }
    }

    void onAccountStatusChanged(Account account) {
        // Also called from connection threads, so the listener runs on whichever thread reports
        // the change and must switch to the main thread itself for UI work.
        if (accountListener != null) {
            accountListener.onAccountUpdated(account);
        }
    }

    // Sessions.

    public List<Session> getConversations() {
        return sessions;
    }

    public Session findConversationByUuid(String uuid) {
        for (Session session : sessions) {
            if (session.getUuid().equals(uuid)) {
                return session;
            }
        }
        return null;
    }

    /** The open or stored session with the JID, else a new one. */
    public Session findOrCreateSession(Account account, Jid jid, boolean muc) {
        for (Session session : sessions) {
            // Accounts are compared by identity, so the account passed in must be the instance
            // held in accounts.
            if (session.getAccount() == account && session.getJid().toBareJid().equals(jid.toBareJid())) {
                return session;
            }
        }
        // Not open in memory: a stored session is reused, else a new one is written to the
        // database; either way it joins the open list.
        Session session = databaseBackend.findSession(account, jid);
        if (session == null) {
            session = new Session(null, account, jid.toBareJid(), muc ? Session.MODE_MULTI : 0);
            databaseBackend.updateConversation(session);
        }
        sessions.add(session);
        return session;
    }

    public void removeSession(Session session) {
        sessions.remove(session);
        updateConversationUi();
    }

    /** Archives the session; a room is left. */
    public void closeConversation(Session session) {
        // Status 0 archives the session in the database; a room is also left with an unavailable
        // presence to our occupant JID.
        session.setStatus(0);
        databaseBackend.updateConversation(session);
        if (session.getMode() == Session.MODE_MULTI) {
            sendPresence(session.getAccount(), roomJid(session), "unavailable");
        }
        sessions.remove(session);
        updateConversationUi();
    }

    /** Makes the session active again; a room is joined. */
    public void startSession(Session session) {
        session.setStatus(Session.STATUS_AVAILABLE);
        databaseBackend.updateConversation(session);
        if (session.getMode() == Session.MODE_MULTI) {
            // Without a connection the room is not joined, though the session is still stored as
            // available.
            XmppConnection connection = connections.get(session.getAccount());
            if (connection != null) {
                Element join = new Element("presence").setAttribute("to", roomJid(session).toString());
                join.addChild("x").setAttribute("xmlns", "http://jabber.org/protocol/muc");
                connection.sendPacket(join);
            }
        }
        updateConversationUi();
    }

    private static Jid roomJid(Session session) {
        try {
            // The occupant JID is the room's bare JID with the account's username as resource,
            // which MUC uses as our nickname; if that JID can't be formed, the room JID is used.
            return Jid.fromParts(session.getJid().getLocalpart(), session.getJid().getDomainpart(), session.getAccount().getUsername());
        } catch (InvalidJidException e) {
            return session.getJid();
        }
    }

    /** Opens a new room on the server's conference service and invites the JIDs into it. */
    public void createAdhocConference(Account account, List<Jid> jids, ResultCallback<Session> callback) {
        try {
            // The room name is the first 8 characters of a random UUID, all hex digits, on the
            // conference subdomain of the account's server.
            Jid room = Jid.fromParts(UUID.randomUUID().toString().substring(0, 8), "conference." + account.getJid().getDomainpart(), null);
            Session session = findOrCreateSession(account, room, true);
            startSession(session);
            for (Jid jid : jids) {
                invite(session, jid);
            }
            callback.onResult(session);
        } catch (InvalidJidException e) {
            // Rethrown unchecked, so the callback is not called when the room JID is invalid.
            throw new IllegalStateException(e);
        }
    }

    /** A mediated invitation into the room. */
    public void invite(Session conference, Jid contact) {
        XmppConnection connection = connections.get(conference.getAccount());
        if (connection != null) {
            Element message = new Element("message").setAttribute("to", conference.getJid().toBareJid().toString());
            message.addChild("x").setAttribute("xmlns", "http://jabber.org/protocol/muc#user").addChild("invite")
                    .setAttribute("to", contact.toBareJid().toString());
            connection.sendPacket(message);
        }
    }

    public void updateConversationUi() {
        if (conversationListener != null) {
            conversationListener.onConversationUpdate();
        }
    }

    // Stanzas.

    public void sendIqPacket(Account account, IqPacket packet, IqResponseListener callback) {
        XmppConnection connection = connections.get(account);
        if (connection != null) {
            connection.sendIqPacket(packet, callback);
        }
    }

    /** Sends an IQ without waiting for its reply, or any other stanza. */
    public void sendIq(Account account, Object packet) {
        // Anything that is not an IqPacket must be an Element or the cast fails; IQs sent here
        // register no callback, so their replies are ignored.
        if (packet instanceof IqPacket) {
            sendIqPacket(account, (IqPacket) packet, null);
        } else {
            sendPresencePacket(account, (Element) packet);
        }
    }

    public void sendPresencePacket(Account account, Element packet) {
        XmppConnection connection = connections.get(account);
        // Nothing is sent without a connection, and XmppConnection.sendPacket also drops the
        // stanza before binding.
        if (connection != null) {
            connection.sendPacket(packet);
        }
    }

    /**
     * Writes the user's Facebook friends who use the app into the synced roster table (social rows,
     * is_qb_user "11", new), for the roster walk to add; the first sync is then done.
     */
    public void syncFacebookContacts() {
        com.facebook.GraphRequest.newMyFriendsRequest(com.facebook.AccessToken.getCurrentAccessToken(), (friends, response) -> {
            // On an error or a missing friend list nothing is written and the first-sync flag is
            // not set.
            if (response.getError() != null || friends == null) {
                return;
            }
            for (int i = 0; i < friends.length(); i++) {
                org.json.JSONObject friend = friends.optJSONObject(i);
                databaseBackend.addRosterEntry(friend.optString("name"), friend.optString("id"), "0", friend.optString("id"), "11");
            }
            getPreferences().edit().putString("contactSyncFirstTime", "N").apply();
        }).executeAsync();
    }

    /** Sends our available presence to the roster. */
    public void publishRoster() {
        for (Account account : accounts) {
            // A presence with no type and no recipient goes to the server, which broadcasts it to
            // subscribed contacts.
            sendPresencePacket(account, new Element("presence"));
        }
    }

    private void sendPresence(Account account, Jid to, String type) {
        sendPresencePacket(account, new Element("presence").setAttribute("to", to.toString()).setAttribute("type", type));
    }

    public void sendMessage(Account account, Jid to, String body) {
        XmppConnection connection = connections.get(account);
        if (connection != null) {
            // Type chat so the server treats it as a one-to-one message; nothing is stored locally
            // here.
            Element message = new Element("message").setAttribute("to", to.toString()).setAttribute("type", "chat");
            message.addChild("body").setContent(body);
            connection.sendPacket(message);
        }
    }

    /** Asks the server for private storage; once it answers, UploadRequestCallback stores the value. */
    public void sendUploadRequest(Account account, UploadRequest request, ResultCallback<UploadRequest> callback) {
        IqPacket iq = iq("get");
        iq.query().setAttribute("xmlns", "jabber:iq:private").addChild("upload").setAttribute("xmlns", "upload:value");
        sendIqPacket(account, iq, new UploadRequestCallback(this, request, callback));
    }

    // Roster and friends.

    /** Points rosterReference at the signed-in account's roster in the profile database. */
    public void initFirebaseRoster() {
        // Set only once, and only when an account exists; the key is the first account's username.
        if (rosterReference == null && !accounts.isEmpty()) {
            rosterReference = FirebaseDatabase.getInstance(getProfileDatabase()).getReference("rosters").child(accounts.get(0).getUsername());
        }
    }

    /** Writes every roster contact to Firebase, then marks the roster pushed. */
    public void pushFirebaseRoster() {
        if (!accounts.isEmpty()) {
            for (Contact contact : accounts.get(0).getRoster().getContacts()) {
                // Each task is queued on the single-thread executor; the pushed flag below is
                // written as soon as the tasks are queued, not when they finish.
                executor.execute(new RosterSyncTask(this, contact, contact.getProfilePhoto()));
            }
        }
        getPreferences().edit().putString("firebaseRosterPushed", "Y").apply();
    }

    /** Copies the Firebase roster into the roster table as new rows of the first sync (is_qb_user "11"), marks it synced, then calls back. */
    public void fetchFirebaseRoster(final RosterFetchCallback callback) {
        initFirebaseRoster();
        // With no account there is no reference and the callback isn't called; onCancelled doesn't
        // call it either.
        if (rosterReference == null) {
            return;
        }
        rosterReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    FirebaseRoster entry = child.getValue(FirebaseRoster.class);
                    // Firebase keys carry the "aw" prefix and table rows do not: "aw123" becomes
                    // "123", and only a leading "aw" is removed.
                    databaseBackend.addRosterEntry(entry.name, child.getKey().replaceFirst("^aw", ""), "0", null, "11");
                }
                getPreferences().edit().putString("firebaseRosterSynced", "Y").apply();
                callback.onFetched();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public void sendFriendRequest(String displayName, Jid bareJid, boolean isReply) {
        // Needs at least one account; the contact from its roster gets the display name and a
        // roster add.
        Account account = accounts.get(0);
        Contact contact = account.getRoster().getContact(bareJid);
        contact.setServerName(displayName);
        sendIq(account, iqGenerator.generateRosterAdd(contact));
        // A reply approves the requester's subscription; a new request is remembered in
        // friendRequests and announced through CallService.
        if (isReply) {
            sendPresence(account, bareJid, "subscribed");
        } else {
            friendRequests.sent.add(bareJid.toString());
            // The backend pushes INVITE_REQUEST to the user, whose local part is its prefix and id.
            String local = bareJid.getLocalpart();
            // For the local part "aw123" the id passed is "123" and the prefix "aw".
            CallService.getDefaultInstance().inviteFriend(local.substring(2), false, null, local.substring(0, 2), this, new CallService.Callback() {
                public void onError(Exception e) {
                }

                public void onSuccess() {
                }
            });
        }
        // Both paths also ask for the contact's presence, which the other side answers with
        // subscribed or unsubscribed.
        sendPresence(account, bareJid, "subscribe");
    }

    public void addFriend(String bareJid, String displayName) {
        try {
            // Only approves: unlike sendFriendRequest, no subscribe is sent. A JID that can't be
            // parsed does nothing.
            Jid jid = Jid.fromString(bareJid);
            Account account = accounts.get(0);
            Contact contact = account.getRoster().getContact(jid);
            contact.setServerName(displayName);
            sendIq(account, iqGenerator.generateRosterAdd(contact));
            sendPresence(account, jid, "subscribed");
        } catch (InvalidJidException ignored) {
        }
    }

    /** Tells the contact the new status: "3" friend approves its subscription, "2" blocked refuses it. */
    public void sendFriendStatus(Contact contact, String status) {
        // The stored requests carry an account read from the database: its connection is this one's.
        Account account = findAccount(contact.getAccount().getJid());
        // Any other status sends nothing.
        if ("3".equals(status)) {
            sendPresence(account, contact.getJid(), "subscribed");
        } else if ("2".equals(status)) {
            sendPresence(account, contact.getJid(), "unsubscribed");
        }
    }

    /** Adds the JID to the roster under the name; with subscribe, also asks for its presence. */
    public void addContact(String displayName, Jid jid, boolean subscribe) {
        Account account = accounts.get(0);
        Contact contact = account.getRoster().getContact(jid);
        contact.setServerName(displayName);
        sendIq(account, iqGenerator.generateRosterAdd(contact));
        if (subscribe) {
            // sendIq routes this presence Element through sendPresencePacket.
            sendIq(account, presenceGenerator.requestPresenceUpdatesFrom(contact));
        }
    }

    /** Writes the contact (its name) to the roster on the server; until it is subscribed, also asks for its presence (a friend request). */
    public void saveContact(Contact contact) {
        sendIq(contact.getAccount(), iqGenerator.generateRosterAdd(contact));
        if (!contact.isSubscribed()) {
            sendIq(contact.getAccount(), presenceGenerator.requestPresenceUpdatesFrom(contact));
        }
    }

    public void updateContact(Contact contact, boolean push) {
        // With push false only the roster screen refreshes and nothing goes to the server.
        if (push) {
            saveContact(contact);
        }
        if (rosterListener != null) {
            rosterListener.onRosterChanged();
        }
    }

    public void updateContactStatus(Contact contact, String status) {
        databaseBackend.updateFriendStatus(contact, status);
    }

    /** The roster entries (on any account) with the JID's bare JID. */
    public List<Contact> getContactsByJid(Jid jid) {
        List<Contact> contacts = new ArrayList<>();
        for (Account account : accounts) {
            for (Contact contact : account.getRoster().getContacts()) {
                // Only contacts still in the roster count, compared against the bare JID.
                if (contact.isInRoster() && contact.getJid().equals(jid.toBareJid())) {
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    public void deleteContact(Contact contact) {
        // The server is asked to remove the roster item, and the local row is removed at once
        // without waiting for the reply.
        sendIq(contact.getAccount(), iqGenerator.generateRosterRemove(contact.getJid()));
        getDatabaseBackend().removeContact(contact.getJid().toBareJid().toString());
    }

    void onRosterItems(Account account, Element query, boolean fullRoster) {
        for (Element item : query.getChildren()) {
            // Items without a parsable jid are skipped.
            Jid jid = item.getAttributeAsJid("jid");
            if (jid == null) {
                continue;
            }
            Contact contact = account.getRoster().getContact(jid);
            String subscription = item.getAttribute("subscription");
            boolean removed = "remove".equals(subscription);
            contact.setServerName(item.getAttribute("name"));
            contact.setOption(Contact.OPTION_IN_ROSTER, !removed);
            // The subscription sets the TO and FROM options: "both" sets both, "to" only TO,
            // "from" only FROM, and "none" or "remove" neither.
            contact.setOption(Contact.OPTION_TO, "to".equals(subscription) || "both".equals(subscription));
            contact.setOption(Contact.OPTION_FROM, "from".equals(subscription) || "both".equals(subscription));
            // ask="subscribe" marks our own request as still pending; a removed item clears it.
            contact.setOption(Contact.OPTION_ASKING, !removed && "subscribe".equals(item.getAttribute("ask")));
            // Blocking comes from the local database, not from the server roster.
            contact.setOption(Contact.OPTION_BLOCKED, getDatabaseBackend().isBlocked(jid.toBareJid().toString()));
        }
        // The screen is told once per roster batch, not once per item.
        if (rosterListener != null) {
            rosterListener.onRosterChanged();
        }
    }

    void onPresence(Account account, Element presence) {
        Jid from = presence.getAttributeAsJid("from");
        String type = presence.getAttribute("type");
        if (from == null) {
            return;
        }
        // A presence without type means available: the resource's level is stored and it becomes
        // the last seen resource, while unavailable removes the resource; both stamp the last seen
        // time.
        if (type == null || "unavailable".equals(type)) {
            Contact contact = account.getRoster().getContact(from);
            if (type == null) {
                contact.lastSeen.presence = from.getResourcepart();
                contact.getPresences().put(from.getResourcepart(), presenceLevel(presence.findChildContent("show")));
            } else {
                contact.getPresences().remove(from.getResourcepart());
            }
            contact.lastSeen.time = System.currentTimeMillis();
            if (presenceUpdateListener != null) {
                presenceUpdateListener.onPresenceUpdate();
            }
            return;
        }
        DatabaseBackend db = getDatabaseBackend();
        String bare = from.toBareJid().toString();
        // An incoming request: blocked senders are refused, contacts stored with status "0" or "3"
        // are approved at once, and an unknown sender is stored with status "1" and the user
        // notified; a repeat request while "1" is stored adds nothing.
        if ("subscribe".equals(type)) {
            if (db.isBlocked(bare)) {
                sendPresence(account, from, "unsubscribed");
            } else if (db.hasContactWithStatus(bare, "0") || db.hasContactWithStatus(bare, "3")) {
                sendPresence(account, from, "subscribed");
            } else if (!db.hasContactWithStatus(bare, "1")) {
                db.saveContact(from.getLocalpart(), bare, "1", null, null);
                avatar.CallStatusHelper.notifyInviteRequest(this);
            }
        } else if ("subscribed".equals(type) && db.hasContactWithStatus(bare, "0")) {
            db.saveContact(db.getContactName(bare), bare, "3", null, null);
            avatar.CallStatusHelper.notifyInviteAccepted(this, db.getContactName(bare));
        } else if ("unsubscribe".equals(type)) {
            sendPresence(account, from, "unsubscribed");
        }
    }

    /** The level of a presence's show value, as ResourceChoices counts them: chat 0, none 1, away 2, xa 3, dnd 4. */
    private static int presenceLevel(String show) {
        // The list holds null at index 1, so a missing show finds it: null gives 1, "away" gives
        // 2, and an unknown value such as "foo" gives -1 and so 1.
        int level = java.util.Arrays.asList("chat", null, "away", "xa", "dnd").indexOf(show);
        return level < 0 ? 1 : level;
    }

    void onMessage(Account account, Element message) {
        String body = message.findChildContent("body");
        Jid from = message.getAttributeAsJid("from");
        // Needs a body and a sender; since && binds tighter than ||, a blocked sender is dropped
        // unless its JID starts with "dvtalk2strangers".
        if (body == null || from == null
                || !from.toString().startsWith("dvtalk2strangers") && getDatabaseBackend().isBlocked(from.toBareJid().toString())) {
            return;
        }
        // Stored under the bare JID, so all resources of a contact share one chat.
        getDatabaseBackend().addMessage(account, from.toBareJid(), body);
        findOrCreateSession(account, from.toBareJid(), false);
        updateConversationUi();
        if (messageListener != null) {
            messageListener.onMessageReceived(account, from, body);
        }
    }

    // Listener slots.

    public void setRosterListener(RosterListener listener) {
        // Each slot holds one listener: setting replaces the previous one, and remove clears it no
        // matter who set it.
        rosterListener = listener;
    }

    public void removeRosterListener() {
        rosterListener = null;
    }

    public void setAccountListener(AccountListener listener) {
        accountListener = listener;
    }

    public void removeAccountListener() {
        accountListener = null;
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public void removeMessageListener() {
        messageListener = null;
    }

    public void setConversationListener(ConversationListener listener) {
        conversationListener = listener;
    }

    public void removeConversationListener() {
        conversationListener = null;
    }

    public void setPresenceUpdateListener(PresenceUpdateListener listener) {
        presenceUpdateListener = listener;
    }

    public void removePresenceUpdateListener() {
        presenceUpdateListener = null;
    }

    public void setJingleListener(JingleListener listener) {
        jingleListener = listener;
    }

    public void removeJingleListener() {
        jingleListener = null;
    }

    public void setServiceListener(ServiceListener listener) {
        serviceListener = listener;
    }

    public void removeServiceListener() {
        serviceListener = null;
    }

    public void setBackgroundListener(BackgroundListener listener) {
        backgroundListener = listener;
    }

    public void removeBackgroundListener() {
        backgroundListener = null;
    }
}
