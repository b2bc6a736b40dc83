package eu.pelnemex.conversations.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
import avatar.DataStore;
import database.DatabaseBackend;
import eu.pelnemex.conversations.firebase.model.FirebaseRoster;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import listeners.IqResponseListener;
import stanzas.IqPacket;
import xml.Element;
import xmpp.Account;
import xmpp.AccountOwner;
import upload.UploadRequest;
import xmpp.Contact;

/**
 * Keeps one XMPP connection per enabled account, stores accounts, friend requests and messages
 * in the DatabaseBackend, and tells the bound screens through their listener slots.
 */
public class XmppConnectionService extends Service {

    public static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    public static boolean isTablet;
    public static boolean uiInForeground;
    public static boolean sessionStarted;
    public static boolean isRunning;

    public DatabaseBackend databaseBackend;
    public final IqGenerator iqGenerator = new IqGenerator();
    public final FriendRequests friendRequests = new FriendRequests();
    public AccountListener accountListener;
    public DatabaseReference rosterReference;
    private final DataStore dataStore = new DataStore();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RosterListener rosterListener;
    private MessageListener messageListener;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<Account, XmppConnection> connections = new ConcurrentHashMap<>();
    private final IBinder binder = new LocalBinder();

    public interface RosterListener {
        void onRosterUpdate();
    }

    public interface AccountListener {
        void onAccountUpdated(Account account);
    }

    public interface RosterFetchCallback {
        void onFetched();
    }

    public interface MessageListener {
        void onMessageReceived(Account account, Jid from, String body);
    }

    public class LocalBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    /** Sent friend requests, by bare JID, so searches can hide them. */
    public static class FriendRequests {
        private final Set<String> sent = Collections.synchronizedSet(new HashSet<String>());

        public boolean isRequestSent(String bareJid) {
            return sent.contains(bareJid);
        }

        public void clearSentRequests() {
            sent.clear();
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

    static IqPacket iq(String type) {
        IqPacket iq = new IqPacket();
        iq.setIqAttribute("type", type);
        return iq;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        databaseBackend = DatabaseBackend.getInstance(this);
        accounts.addAll(getDatabaseBackend().getAccounts());
        for (Account account : accounts) {
            if (account.isOptionSet(Account.OPTION_ENABLED)) {
                reconnectAccount(account);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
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
        for (XmppConnection connection : connections.values()) {
            connection.disconnect();
        }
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

    public DataStore getDataStore() {
        return dataStore;
    }

    /** The MREC size, or the anchored adaptive banner for the screen width. */
    public static AdSize getAdSize(Context context, boolean mrec) {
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
        for (Account account : accounts) {
            if (account.getJid().toBareJid().equals(jid.toBareJid())) {
                return account;
            }
        }
        return null;
    }

    public void createAccount(Account account) {
        getDatabaseBackend().createAccount(account);
        accounts.add(account);
        reconnectAccount(account);
    }

    /** Saves the account and connects or disconnects it to match option 1 (enabled). */
    public void updateAccount(Account account) {
        getDatabaseBackend().updateAccount(account);
        reconnectAccount(account);
    }

    public void deleteAccount(Account account) {
        disconnect(account);
        accounts.remove(account);
        getDatabaseBackend().deleteAccount(account);
        onAccountStatusChanged(account);
    }

    public void disableAccountOwner(AccountOwner owner) {
        owner.getAccount().setOption(Account.OPTION_ENABLED, false);
        updateAccount(owner.getAccount());
    }

    public void deleteAccountOwner(AccountOwner owner) {
        deleteAccount(owner.getAccount());
    }

    public void reconnectAccount(Account account) {
        disconnect(account);
        if (!account.isOptionSet(Account.OPTION_ENABLED)) {
            account.setStatus(Account.State.DISABLED);
            return;
        }
        String host = getPreferences().getString("XMPP_SERVER", account.getJid().getDomainpart());
        XmppConnection connection = new XmppConnection(this, account, host);
        connections.put(account, connection);
        new Thread(connection).start();
    }

    private void disconnect(Account account) {
        XmppConnection connection = connections.remove(account);
        if (connection != null) {
            connection.disconnect();
        }
    }

    void onAccountStatusChanged(Account account) {
        if (accountListener != null) {
            accountListener.onAccountUpdated(account);
        }
    }

    // Stanzas.

    public void sendIqPacket(Account account, IqPacket packet, IqResponseListener callback) {
        XmppConnection connection = connections.get(account);
        if (connection != null) {
            connection.sendIqPacket(packet, callback);
        }
    }

    public void sendIq(Account account, IqPacket packet) {
        sendIqPacket(account, packet, null);
    }

    private void sendPresence(Account account, Jid to, String type) {
        XmppConnection connection = connections.get(account);
        if (connection != null) {
            connection.sendPacket(new Element("presence").setAttribute("to", to.toBareJid().toString()).setAttribute("type", type));
        }
    }

    public void sendMessage(Account account, Jid to, String body) {
        XmppConnection connection = connections.get(account);
        if (connection != null) {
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

    /** Points rosterReference at the signed-in account's roster in Firebase. */
    public void initFirebaseRoster() {
        if (rosterReference == null && !accounts.isEmpty()) {
            rosterReference = FirebaseDatabase.getInstance().getReference("rosters").child(accounts.get(0).getUsername());
        }
    }

    /** Writes every roster contact to Firebase, then marks the roster pushed. */
    public void pushFirebaseRoster() {
        if (!accounts.isEmpty()) {
            for (Contact contact : accounts.get(0).getRoster().getContacts()) {
                executor.execute(new RosterSyncTask(this, contact, contact.getProfilePhoto()));
            }
        }
        getPreferences().edit().putString("firebaseRosterPushed", "Y").apply();
    }

    /** Copies the Firebase roster into the roster table, marks it synced, then calls back. */
    public void fetchFirebaseRoster(final RosterFetchCallback callback) {
        initFirebaseRoster();
        if (rosterReference == null) {
            return;
        }
        rosterReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    FirebaseRoster entry = child.getValue(FirebaseRoster.class);
                    databaseBackend.addRosterEntry(entry.name, child.getKey().replaceFirst("^aw", ""), "0", null, null);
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
        Account account = accounts.get(0);
        Contact contact = account.getRoster().getContact(bareJid);
        contact.setServerName(displayName);
        sendIq(account, iqGenerator.generateRosterAdd(contact));
        if (isReply) {
            sendPresence(account, bareJid, "subscribed");
        } else {
            friendRequests.sent.add(bareJid.toString());
        }
        sendPresence(account, bareJid, "subscribe");
    }

    public void addFriend(String bareJid, String displayName) {
        try {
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
        if ("3".equals(status)) {
            sendPresence(contact.getAccount(), contact.getJid(), "subscribed");
        } else if ("2".equals(status)) {
            sendPresence(contact.getAccount(), contact.getJid(), "unsubscribed");
        }
    }

    public void deleteContact(Contact contact) {
        sendIq(contact.getAccount(), iqGenerator.generateRosterRemove(contact.getJid()));
        getDatabaseBackend().removeContact(contact.getJid().toBareJid().toString());
    }

    void onRosterItems(Account account, Element query, boolean fullRoster) {
        for (Element item : query.getChildren()) {
            Jid jid = item.getAttributeAsJid("jid");
            if (jid == null) {
                continue;
            }
            Contact contact = account.getRoster().getContact(jid);
            String subscription = item.getAttribute("subscription");
            boolean removed = "remove".equals(subscription);
            contact.setServerName(item.getAttribute("name"));
            contact.setOption(Contact.OPTION_IN_ROSTER, !removed);
            contact.setOption(Contact.OPTION_TO, "to".equals(subscription) || "both".equals(subscription));
            contact.setOption(Contact.OPTION_FROM, "from".equals(subscription) || "both".equals(subscription));
            contact.setOption(Contact.OPTION_ASKING, !removed && "subscribe".equals(item.getAttribute("ask")));
        }
        if (rosterListener != null) {
            rosterListener.onRosterUpdate();
        }
    }

    void onPresence(Account account, Element presence) {
        Jid from = presence.getAttributeAsJid("from");
        String type = presence.getAttribute("type");
        if (from == null || type == null) {
            return;
        }
        DatabaseBackend db = getDatabaseBackend();
        String bare = from.toBareJid().toString();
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

    void onMessage(Account account, Element message) {
        String body = message.findChildContent("body");
        Jid from = message.getAttributeAsJid("from");
        if (body == null || from == null) {
            return;
        }
        getDatabaseBackend().addMessage(account, from.toBareJid(), body);
        if (messageListener != null) {
            messageListener.onMessageReceived(account, from, body);
        }
    }

    // Listener slots.

    public void setRosterListener(RosterListener listener) {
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
}
