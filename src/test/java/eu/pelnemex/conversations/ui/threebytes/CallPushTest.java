/*
 * Runs calls and other pushes between users registered with a local backend and a signalling
 * server, both started in setUp. The app belongs to one user at a time. register signs a user in
 * and snapshots the preferences, as restores a snapshot, and other posts to the backend the way
 * the other user's app would. started and open take the next matching screen the app started and
 * build it; lastServiceIntent drains started service intents and keeps the last. Pushes to a user
 * registered with this install's token reach this app, while users registered with "elsewhere"
 * stay outside it.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nortavo.videocalling.FirstActivity;
import com.nortavo.videocalling.LoginActivityTest;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallActivityTest;
import org.bradarex.apprtc.CallEndAlert;
import org.bradarex.apprtc.CallService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.SocialHubServer;
import database.DatabaseBackend;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.SettingsActivity;
import host.Phone;
import signalling.SignallingServer;
import jid.Jid;
import xmpp.Account;
import xmpp.Session;

/**
 * Calls and the other pushes between two users registered with the backend replacement. One
 * process holds one app at a time: the app under test is the user whose preferences are current
 * and whose push token is this install's; the other user is a second client of the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * One CallService instance is shared by every test and handed each user's token in turn by as.
     */
    private final CallService cs = CallService.getDefaultInstance();
    private SocialHubServer server;
    private SignallingServer signalling;
    private XmppConnectionService service;
    /**
     * This install's push token; a user registered with it receives pushes on this app.
     */
    private String install;

    /** A registered user: backend id, Firebase uid and ID token, and its app's preferences. */
    static final class User {
        /**
         * Filled by register from the backend reply and the preferences it leaves.
         */
        String id, uid, token, name;
        Map<String, ?> prefs;

        String jid() {
            // The chat address is derived from the backend id, so id 42 gives aw42@localhost.
            return "aw" + id + "@localhost";
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Phone.startBackend();
        Phone.boot(app);
        install = FirebaseMessaging.getInstance().getToken().getResult();
        signalling = SignallingServer.start();
        // Permissions are granted up front so the call screens never stop to ask.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        IncomingCallActivity.cancelTimeout();
        // The service is null when a test never created one, or when serviceStopped already
        // destroyed it.
        if (service != null) service.onDestroy();
        Phone.stopBackend(server);
        signalling.stop();
    }

    /** Signs a new user in on this app and registers it with the push token; the app is now this user's. */
    private User register(String name, String pushToken) throws Exception {
        User u = new User();
        u.id = Phone.register(name, pushToken);
        // has_been_quit is reset before the snapshot, so restoring this user brings it back as
        // false.
        prefs.edit().putBoolean("has_been_quit", false).commit();
        u.uid = prefs.getString("LIVE_TALK_USER_ID", null);
        u.token = prefs.getString("FIREBASE_TOKEN", null);
        u.name = name;
        // This is a copy of every preference, so as() can restore this user after another has
        // signed in.
        u.prefs = new HashMap<>(prefs.getAll());
        return u;
    }

    /** The app becomes this user's again (its preferences and token). */
    private void as(User u) {
        // The preferences are cleared before rewriting. Booleans and Longs keep their type and
        // everything else is written as a String, so an Integer 5 comes back as "5".
        SharedPreferences.Editor e = prefs.edit().clear();
        for (Map.Entry<String, ?> p : u.prefs.entrySet()) {
            if (p.getValue() instanceof Boolean) e.putBoolean(p.getKey(), (Boolean) p.getValue());
            else if (p.getValue() instanceof Long) e.putLong(p.getKey(), (Long) p.getValue());
            else e.putString(p.getKey(), String.valueOf(p.getValue()));
        }
        e.commit();
        // CallService also gets this user's token and expiry, so its requests go out as this user;
        // the expiry must be stored as a Long.
        cs.setFirebaseToken(u.token, (Long) u.prefs.get("FIREBASE_TOKEN_EXPIRY"), "anonymous", app);
    }

    /** The other user's app calls the backend: a socialHub method, or strangerChat's sendMsgWithFB. */
    private void other(User u, String method, Object... fields) throws Exception {
        JsonObject body = new JsonObject();
        // These fields identify the sender on every call.
        body.addProperty("userId", u.id);
        body.addProperty("userName", u.name);
        body.addProperty("appPrefix", "aw");
        body.addProperty("firebaseId", u.uid);
        body.addProperty("token", u.token);
        // Extra fields come in name/value pairs converted by Gson, so ("accepted", true) adds
        // "accepted":true; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        // Only sendMsgWithFB goes to strangerChat; every other method goes to socialHub.
        String api = method.equals("sendMsgWithFB") ? "strangerChat/v1/" : "socialHub/v1/";
        HttpURLConnection c = (HttpURLConnection) new URL(server.root("aw") + api + method).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The request fails on an HTTP status of 300 or more, or on a body whose status starts
        // with INVALID; the method name becomes the assertion message.
        assertTrue(method, c.getResponseCode() < 300 && !new String(c.getInputStream().readAllBytes()).contains("\"status\":\"INVALID"));
    }

    /** The next screen of this class that the app started, waiting for it. */
    private Intent started(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = {null};
        Phone.waitFor(() -> {
            // Started intents are drained until one names the screen's class; intents that do not
            // match are consumed and lost.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        assertNotNull(screen.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    private <T extends Activity> T open(Class<T> screen) throws InterruptedException {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** The last service intent the app sent (the call note or chat message for XmppConnectionService). */
    private Intent lastServiceIntent() {
        Intent last = null;
        // All queued service intents are drained, so a call with none left returns null; this also
        // clears the queue.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        return last;
    }

    /** The outgoing call screen as the chat's call action opens it. */
    private OutgoingCallActivity call(String jid, String name) {
        return Robolectric.buildActivity(OutgoingCallActivity.class,
                new Intent(app, OutgoingCallActivity.class).putExtra("remoteJid", jid).putExtra("remoteName", name)).setup().get();
    }

    private void friends(User u) {
        // The contact is stored directly with status "3", with no request sent through the
        // backend.
        DatabaseBackend.getInstance(app).saveContact(u.name, u.jid(), "3", null, null);
    }

    private Intent assertCallScreen(Intent call, User me, User remote, boolean initiator) {
        assertEquals(me.id, call.getStringExtra("com.tinybyte.tartc.CLIENT_ID"));
        assertEquals(remote.id, call.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"));
        assertEquals(remote.name, call.getStringExtra("com.tinybyte.tartc.USER_NAME"));
        // The default is the opposite of the expected value, so a missing extra fails the check
        // either way.
        assertEquals(initiator, call.getBooleanExtra("com.tinybyte.tartc.INITIATOR", !initiator));
        assertEquals(signalling.url(), call.getStringExtra("org.bradarex.apprtc.WS_URL"));
        // Every call screen must receive at least one STUN or TURN server.
        assertTrue(call.getStringExtra("org.bradarex.apprtc.ICE_SERVERS").matches("(stun|turn):.+"));
        assertEquals("aw", call.getStringExtra("org.bradarex.apprtc.OTHER_CONFIG"));
        return call;
    }

    @Test
    public void callFromTheChatRingsTheCalleeAndOpensBothCallScreens() throws Exception {
        User ben = register("Ben", "elsewhere");
        User ann = register("Ann", install);
        service = Phone.service();
        // Ann calls Ben from her chat with him
        Jid benJid = Jid.fromString(ben.jid());
        // The display name is set so the chat's title can be awaited as "Ben" before the call
        // starts.
        service.getAccounts().get(0).getRoster().getContact(benJid).setDisplayName("Ben");
        Session chat = service.findOrCreateSession(service.getAccounts().get(0), benJid, false);
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("conversationUuid", chat.getUuid())).setup().get();
        Phone.waitFor(() -> "Ben".contentEquals(conversation.getTitle()));
        shadowOf(conversation).clickMenuItem(R.id.action_call);
        OutgoingCallActivity outgoing = open(OutgoingCallActivity.class);
        // The outgoing screen must show the ringing status before Ben answers.
        assertTrue(Phone.waitFor(() -> Phone.screen(outgoing).contains("call_status: Ringing Ben")));
        // Ben (the other phone) answers: Ann's app opens her call screen
        other(ben, "callResponse", "remoteUserId", ann.id, "accepted", true);
        // The caller's screen starts with INITIATOR true and its own backend id as the client.
        Intent annCall = assertCallScreen(started(CallActivity.class), ann, ben, true);
        // The outgoing screen finishes once the call screen is started.
        assertTrue(Phone.waitFor(outgoing::isFinishing));

        // Now Ben's app: Ann (the other phone) calls him, his phone rings with her name, he accepts
        as(ben);
        // Ann's registration moves to "elsewhere" and Ben's to this install's token, so the next
        // pushes for Ben land here.
        other(ann, "updateProfileInfo", "regId", "elsewhere");
        assertNull(Phone.call(c -> cs.updateProfileInfo(ben.id, null, null, null, null, app, install, c)));
        // Ann becomes Ben's friend before she calls him; a caller who is not a friend does not
        // ring.
        friends(ann);
        other(ann, "initiateCall", "remoteUserId", ben.id, "video", true);
        IncomingCallActivity incoming = open(IncomingCallActivity.class);
        assertTrue(Phone.screen(incoming).contains("call_status: Call from Ann"));
        incoming.findViewById(R.id.icon_video).performClick();
        // The callee's screen starts with INITIATOR false.
        Intent benCall = assertCallScreen(started(CallActivity.class), ben, ann, false);

        // Both call screens meet through the signalling replacement; Ann hangs up and both end
        CallActivity annScreen = Robolectric.buildActivity(CallActivity.class, annCall).setup().get();
        // Both screens run in this process and meet through the signalling server; the clock must
        // reach 2 to 9 seconds.
        CallActivity benScreen = Robolectric.buildActivity(CallActivity.class, benCall).setup().get();
        TextView annTime = annScreen.findViewById(R.id.call_time);
        assertTrue(Phone.waitFor(() -> annTime.getText().toString().matches("00:0[2-9]")));
        assertEquals("Ben", ((TextView) annScreen.findViewById(R.id.contact_name_call)).getText().toString());
        assertEquals("Ann", ((TextView) benScreen.findViewById(R.id.contact_name_call)).getText().toString());
        annScreen.findViewById(R.id.button_call_disconnect).performClick();
        // Ann's hang-up must end Ben's screen as well.
        assertTrue(Phone.waitFor(benScreen::isFinishing));
        // Each side opens its own end screen, and both report at least 2 seconds.
        for (Intent end : new Intent[]{started(CallEndAlert.class), started(CallEndAlert.class)}) {
            assertTrue(Integer.parseInt(end.getStringExtra("time")) >= 2);
        }
    }

    @Test
    public void declinedAndCancelledCallsEndBothScreens() throws Exception {
        // both phones on this install: Ben's handlers and screens run beside Ann's
        User ben = register("Ben", install);
        // The app's preferences now belong to Ann, who places the calls, while Ben's pushes also
        // arrive on this install.
        User ann = register("Ann", install);
        service = Phone.service();
        friends(ann);
        // the phone's ringtone, which rings while no other is chosen
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Every MediaPlayer is recorded, so the first one created, the ringtone, can be checked.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        OutgoingCallActivity outgoing = call(ben.jid(), "Ben");
        IncomingCallActivity incoming = open(IncomingCallActivity.class);
        // The callee's screen starts the ringtone as it opens.
        assertTrue(players.get(0).isPlaying());
        as(ben);
        incoming.findViewById(R.id.icon_dont).performClick();
        // Declining stops the ringtone and ends the caller's screen with a toast.
        assertFalse(players.get(0).isPlaying());
        assertTrue(Phone.waitFor(outgoing::isFinishing));
        assertEquals("Ben declined the call", ShadowToast.getTextOfLatestToast());

        // Ann places the second call, which she cancels while it rings.
        as(ann);
        outgoing = call(ben.jid(), "Ben");
        IncomingCallActivity ringing = open(IncomingCallActivity.class);
        outgoing.findViewById(R.id.call_cancel).performClick();
        assertTrue(outgoing.isFinishing());
        assertTrue(Phone.waitFor(ringing::isFinishing));
        // The callee's screen closes, and a missed-call note goes to the chat service.
        assertEquals("You missed video call.", lastServiceIntent().getStringExtra("body"));
    }

    /** This app's account, its XMPP service then stopped: a call rings as a notification. */
    private Account serviceStopped() throws InterruptedException {
        service = Phone.service();
        Account account = service.getAccounts().get(0);
        // The account must be online before the service is destroyed; calls then arrive as a
        // notification with id 9033.
        assertTrue(Phone.waitFor(() -> account.getStatus() == Account.State.ONLINE));
        service.onDestroy();
        service = null;
        return account;
    }

    @Test
    public void declineOnTheCallNotificationAnswersTheCaller() throws Exception {
        User ann = register("Ann", install);
        User ben = register("Ben", install);
        friends(ann);
        serviceStopped();
        other(ann, "initiateCall", "remoteUserId", ben.id, "video", true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // No screen opens, so the call is answered through the notification; its second action is
        // the decline.
        assertTrue(Phone.waitFor(() -> shadowOf(notifications).getNotification(9033) != null));
        shadowOf(notifications).getNotification(9033).actions[1].actionIntent.send();
        // Ann's phone (this install too) gets his answer: declined
        assertTrue(Phone.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "CALL_RESPONSE".equals(i.getStringExtra("type"))
                && ben.id.equals(i.getStringExtra("remoteId")) && !i.getBooleanExtra("answered", true))));
        // The notification is removed and no screen is started.
        assertNull(shadowOf(notifications).getNotification(9033));
        assertNull(shadowOf(app).getNextStartedActivity());
        // the backend's answer to the decline is in
        assertTrue(Phone.waitFor(() -> CallActivity.statusReceived));
    }

    @Test
    public void aSecondCallWhileTheFirstRingsLeavesEachCallerHisMissedCall() throws Exception {
        User ann = register("Ann", "elsewhere");
        User cid = register("Cid", "elsewhere");
        User ben = register("Ben", install);
        friends(ann);
        friends(cid);
        Account account = serviceStopped();
        DatabaseBackend db = DatabaseBackend.getInstance(app);
        Session withAnn = new Session(null, account, Jid.fromString(ann.jid()), 0);
        Session withCid = new Session(null, account, Jid.fromString(cid.jid()), 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        other(ann, "initiateCall", "remoteUserId", ben.id, "video", true);
        assertTrue(Phone.waitFor(() -> shadowOf(notifications).getNotification(9033) != null));
        // The two-second gap makes Cid's call arrive while Ann's still rings.
        Thread.sleep(2000);
        other(cid, "initiateCall", "remoteUserId", ben.id, "video", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Ann's call rings 25 s, and Cid's on after it
        for (long end = System.currentTimeMillis() + 40_000; db.getMessages(withAnn).isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(100);
        // Ann's missed call is noted first; Cid's is not noted yet, and the notification now names
        // him.
        assertEquals("You missed video call.", db.getMessages(withAnn).get(0).getBody());
        assertTrue(db.getMessages(withCid).isEmpty());
        assertEquals("video call from Cid", shadowOf(notifications).getNotification(9033).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cid's note must follow within ten more seconds, after which the notification is gone.
        for (long end = System.currentTimeMillis() + 10_000; db.getMessages(withCid).isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertEquals("You missed video call.", db.getMessages(withCid).get(0).getBody());
        assertNull(shadowOf(notifications).getNotification(9033));
    }

    @Test
    public void callsThatCannotGoThroughEndWithTheirMessages() throws Exception {
        User ann = register("Ann", "elsewhere");
        User ben = register("Ben", install);
        service = Phone.service();
        // The queue is drained so the check below sees only this call's intents.
        lastServiceIntent();
        // a caller who is not a friend does not ring, and no note is left
        other(ann, "initiateCall", "remoteUserId", ben.id, "video", true);
        // Ann is not Ben's friend, so her call starts no screen and leaves no note.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(lastServiceIntent());
        // a callee the backend does not know
        OutgoingCallActivity unknown = call("aw1@localhost", "Nobody");
        // An id the backend does not know ends the outgoing screen with an error toast.
        assertTrue(Phone.waitFor(unknown::isFinishing));
        assertEquals("Could not call Nobody", ShadowToast.getTextOfLatestToast());
        // nobody answers: the screen gives up when the callee's phone stops ringing
        OutgoingCallActivity unanswered = call(ann.jid(), "Ann");
        assertTrue(Phone.waitFor(() -> Phone.screen(unanswered).contains("Ringing Ann")));
        // The main looper's clock is advanced 30 seconds, past the ringing time, so the screen
        // gives up with a toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertTrue(unanswered.isFinishing());
        assertEquals("Ann did not answer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedCallsDoNotRingAndLeaveAMissedCallNote() throws Exception {
        User ann = register("Ann", "elsewhere");
        User ben = register("Ben", install);
        service = Phone.service();
        friends(ann);
        other(ann, "initiateCall", "remoteUserId", ben.id, "video", true);
        IncomingCallActivity incoming = open(IncomingCallActivity.class);
        ArrayList<View> block = new ArrayList<>();
        // The Block button is found by its text, because the test has no id for it.
        incoming.getWindow().getDecorView().findViewsWithText(block, "Block", View.FIND_VIEWS_WITH_TEXT);
        block.get(0).performClick();
        // A call after the block starts no screen but leaves a missed-call note.
        other(ann, "initiateCall", "remoteUserId", ben.id, "video", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent note = lastServiceIntent();
        assertEquals("CHAT_MESSAGE", note.getAction());
        assertEquals(ann.jid(), note.getStringExtra("remoteId"));
        assertEquals("You missed video call.", note.getStringExtra("body"));

        // Settings' "Reject all calls" turns calls on again
        ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // Settings is opened for a result from the chats menu and built from that recorded
        // request.
        shadowOf(chats).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(chats).getNextStartedActivityForResult().intent).setup().get();
        // Clicking the notification_allcalls_block preference must lift the block, so the next
        // call opens the incoming screen again.
        assertTrue(LoginActivityTest.click(settings, "notification_allcalls_block"));
        other(ann, "initiateCall", "remoteUserId", ben.id, "video", true);
        open(IncomingCallActivity.class);
    }

    @Test
    public void otherPushesEndWhereTheHandlersSendThem() throws Exception {
        User ann = register("Ann", "elsewhere");
        register("Ben", install);
        service = Phone.service();
        DatabaseBackend db = DatabaseBackend.getInstance(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The invite stores Ann with status "1" and raises notification 9202.
        other(ann, "inviteRequest", "remoteUserId", prefs.getString("USER_ID", null), "video", false, "invitationMessage", "hi");
        assertTrue(Phone.waitFor(() -> db.hasContactWithStatus(ann.jid(), "1")));
        assertNotNull(shadowOf(notifications).getNotification(9202));
        // A chat push reaches the XMPP service as an intent that carries the message body.
        other(ann, "chat", "remoteUserId", prefs.getString("USER_ID", null), "messageId", "m1", "message", "hello", "remotePrefix", "aw", "av", "a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", lastServiceIntent().getStringExtra("body"));

        // the pushes the backend replacement has no method for, delivered as its server would
        db.saveContact("Ann", ann.jid(), "0", null, null);
        // The backend has no methods for these types, so they go to this install as data messages.
        // Ann's row is first stored with status "0" so the accept can change it to "3".
        push("type", "INVITE_ACCEPT", "remoteId", ann.id, "remoteJid", ann.jid(), "remoteName", "Ann");
        assertTrue(db.hasContactWithStatus(ann.jid(), "3"));
        assertEquals("acceptedname-:-:Ann", lastServiceIntent().getStringExtra("body"));
        assertNotNull(shadowOf(notifications).getNotification(9201));
        push("type", "NOTIFY_PREF", "notifytype", "prefnotify", "nearby", "true", "title", "News", "subtitle", "Near you");
        assertTrue(prefs.getBoolean("nearby", false));
        // The notification built for NOTIFY_PREF must open the chats screen.
        assertEquals(ConversationActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(989898).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        push("type", "APP_UPDATED", "phoneNumber", "+4790000000", "remoteId", ann.id);
        // APP_UPDATED stores the phone number as the contact's name.
        assertEquals("+4790000000", db.getContactName(ann.jid()));
    }

    /** A data message to this install, as the push server delivers it. */
    private void push(String... data) throws InterruptedException {
        Map<String, String> message = new HashMap<>();
        // Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) message.put(data[i], data[i + 1]);
        // delivery must succeed for this install's token, and the looper is then idled so the
        // handler finishes.
        assertTrue(FirebaseMessaging.deliver(install, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveTalkPairsTwoStrangersInOneCall() throws Exception {
        User ann = register("Ann", "elsewhere");
        User ben = register("Ben", install);
        // Ann (the other phone) asks first and waits; Ben's screen asks: they are a pair
        other(ann, "sendMsgWithFB", "type", "LIVETALK", "body", "Ann", "from", ann.uid);
        // Opening the screen as Ben pairs him with the waiting Ann; the call extras use Firebase
        // uids, not backend ids.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent benCall = started(CallActivity.class);
        assertEquals(ben.uid, benCall.getStringExtra("com.tinybyte.tartc.CLIENT_ID"));
        assertEquals(ann.uid, benCall.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"));
        TextView status = first.findViewById(R.id.live_talk_status);
        assertTrue(Phone.waitFor(() -> status.getText().toString().equals(app.getString(R.string.live_talk_found))));

        // Now Ann's app, asking while Ben (the other phone) waits: she gets her side of the call
        as(ann);
        // The roles swap: Ben's registration moves to "elsewhere" and Ann's comes here, so she
        // gets her side.
        other(ben, "updateProfileInfo", "regId", "elsewhere");
        assertNull(Phone.call(c -> cs.updateProfileInfo(ann.id, null, null, null, null, app, install, c)));
        other(ben, "sendMsgWithFB", "type", "LIVETALK", "body", "Ben", "from", ben.uid);
        Robolectric.buildActivity(FirstActivity.class).setup();
        Intent annCall = started(CallActivity.class);
        assertEquals(ben.uid, annCall.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"));
        // exactly one side sends the offer; both connect, and one hang-up ends both
        assertFalse(annCall.getBooleanExtra("com.tinybyte.tartc.INITIATOR", false) == benCall.getBooleanExtra("com.tinybyte.tartc.INITIATOR", false));
        // Exactly one side has INITIATOR set, and the two screens then connect; one hang-up ends
        // both.
        CallActivity annScreen = Robolectric.buildActivity(CallActivity.class, annCall).setup().get();
        CallActivity benScreen = Robolectric.buildActivity(CallActivity.class, benCall).setup().get();
        TextView benTime = benScreen.findViewById(R.id.call_time);
        assertTrue(Phone.waitFor(() -> benTime.getText().toString().matches("00:0[1-9]")));
        benScreen.findViewById(R.id.button_call_disconnect).performClick();
        assertTrue(Phone.waitFor(annScreen::isFinishing));
    }

    /** This app's user calls the remote (another phone), who answers; this side hangs up. Returns the end screen. */
    private ActivityController<CallEndAlert> callAndHangUp(User remote) throws Exception {
        OutgoingCallActivity outgoing = call(remote.jid(), remote.name);
        assertTrue(Phone.waitFor(() -> Phone.screen(outgoing).contains("Ringing")));
        // The remote's reply names this user by the USER_ID preference, its backend id.
        other(remote, "callResponse", "remoteUserId", prefs.getString("USER_ID", null), "accepted", true);
        CallActivity screen = open(CallActivity.class);
        screen.findViewById(R.id.button_call_disconnect).performClick();
        // The controller is returned so the caller can press the end screen's buttons and drive
        // its lifecycle.
        return Robolectric.buildActivity(CallEndAlert.class, started(CallEndAlert.class)).setup();
    }

    @Test
    public void aCallThatEndedLeavesThePhoneFreeForTheNext() throws Exception {
        User ben = register("Ben", "elsewhere");
        User ann = register("Ann", install);
        service = Phone.service();
        friends(ben);
        callAndHangUp(ben);
        other(ben, "initiateCall", "remoteUserId", ann.id, "video", true);
        // After the first call ends, a new call from Ben must ring again.
        assertTrue(Phone.screen(open(IncomingCallActivity.class)).contains("call_status: Call from Ben"));
    }

    @Test
    public void blockAtTheEndOfACallRefusesHisNextCallAndRequest() throws Exception {
        User ben = register("Ben", "elsewhere");
        User ann = register("Ann", install);
        service = Phone.service();
        friends(ben);
        ActivityController<CallEndAlert> end = callAndHangUp(ben);
        end.get().findViewById(R.id.H).performClick();
        CallActivityTest.pick(1);
        CallActivityTest.pick(0);
        end.get().findViewById(R.id.n).performClick();
        // The end screen is destroyed and earlier starts are cleared, so the null check below sees
        // only the starts caused by Ben's new pushes.
        end.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        other(ben, "initiateCall", "remoteUserId", ann.id, "video", true);
        other(ben, "inviteRequest", "remoteUserId", ann.id, "video", false, "invitationMessage", "hi");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Neither Ben's call nor his request opens a screen, and his row holds status "2".
        assertTrue(DatabaseBackend.getInstance(app).hasContactWithStatus(ben.jid(), "2"));
    }

    @Test
    public void mediaPlayerCallPlaysItsAudioAndEndsWithIt() throws Exception {
        register("Ben", install);
        // This push starts the call screen without any other user.
        push("type", "LIVETALK", "remoteId", "stranger", "isMediaPlayer", "true");
        CallActivity call = open(CallActivity.class);
        TextView time = call.findViewById(R.id.call_time);
        assertTrue(Phone.waitFor(() -> time.getText().toString().matches("00:0[1-9]")));
        assertEquals(View.VISIBLE, call.findViewById(R.id.media_player).getVisibility());
        // The call ends by itself, and its end screen carries the media player flag.
        assertTrue(Phone.waitFor(call::isFinishing));
        Intent end = started(CallEndAlert.class);
        assertTrue(end.getBooleanExtra("isMediaPlayerEnabled", false));
        // the 1 s of call_audio.wav, as the call clock (real time) counts it
        assertTrue(end.getStringExtra("time").matches("[12]"));
    }
}
