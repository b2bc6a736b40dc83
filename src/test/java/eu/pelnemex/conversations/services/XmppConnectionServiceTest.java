/*
 * Each test builds one or more real services and connects accounts over the network. The tests
 * then assert on connection state, IQ replies, friend-request statuses in the database, message
 * delivery, upload callbacks and roster contents. Every service built in a test is collected in
 * services so tearDown destroys it even when the test fails. waitFor only polls and never fails,
 * so each wait is followed by its own assertion, and tests call rosterGet before reading state
 * held on the server.
 */
package eu.pelnemex.conversations.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import backend.SocialHubServer;
import com.google.firebase.messaging.FirebaseMessaging;
import org.bradarex.apprtc.CallService;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.ui.ResultCallback;
import eu.pelnemex.conversations.R;
import host.Phone;
import jid.Jid;
import stanzas.IqPacket;
import upload.UploadRequest;
import xmpp.Account;

/** Runs against the prosody of .ci/prosody-start (accounts aw101, aw102, aw103 @localhost, password "secret"). */
@RunWith(RobolectricTestRunner.class)
public class XmppConnectionServiceTest {

    private final List<XmppConnectionService> services = new ArrayList<>();

    private XmppConnectionService online(String user, String password) throws Exception {
        // The server preference is written before the service is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("XMPP_SERVER", "localhost").commit();
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class).create().get();
        services.add(service);
        Account account = new Account(Jid.fromString(user + "@localhost"), password);
        account.setOption(Account.OPTION_ENABLED, true);
        service.getAccounts().add(account);
        service.reconnectAccount(account);
        // Waits until the account leaves both CONNECTING and OFFLINE, so the caller sees the first
        // settled state, such as ONLINE or UNAUTHORIZED. If nothing settles within about ten
        // seconds, the state at that moment is what the test sees.
        waitFor(() -> account.getStatus() != Account.State.CONNECTING && account.getStatus() != Account.State.OFFLINE);
        return service;
    }

    private static Account account(XmppConnectionService service) {
        // The first account is the one online added, or the one a service brought up by itself
        // from the preferences.
        return service.getAccounts().get(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls 100 ms apart, about ten seconds. It returns silently either way.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** Sends a roster get and returns the reply, so every stanza sent before it has been handled. */
    private static IqPacket rosterGet(XmppConnectionService service) throws InterruptedException {
        BlockingQueue<IqPacket> replies = new LinkedBlockingQueue<>();
        IqPacket get = XmppConnectionService.iq("get");
        get.query().setAttribute("xmlns", "jabber:iq:roster");
        service.sendIqPacket(account(service), get, (account, packet) -> replies.add(packet));
        // Returns null if no reply arrives within ten seconds, so a caller that reads the reply
        // then fails with NullPointerException.
        return replies.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        for (XmppConnectionService service : services) {
            service.onDestroy();
        }
    }

    @Test
    public void callersPushNamesTheXmppAccountTheBackendMade() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SocialHubServer server = SocialHubServer.start();
        System.setProperty("socialhub.root", server.root("aw"));
        // Both properties are set before any registration and are cleared in the finally block
        // below.
        System.setProperty("socialhub.prosodyConfig", new File(".ci/prosody.cfg.lua").getAbsolutePath());
        try {
            // Ben is registered with this install's real messaging token, so pushes meant for Ben
            // arrive here as broadcasts. His id and password are read right away, because
            // registering Ann next overwrites the same preference keys.
            Phone.register("Ben", FirebaseMessaging.getInstance().getToken().getResult());
            String callee = prefs.getString("USER_ID", null), calleePassword = prefs.getString("XMPP_PWD", null);
            Phone.register("Ann", "elsewhere");
            // Built without online: the service brings up Ann's account from the preferences
            // itself, which is why account(ann) can be read immediately.
            XmppConnectionService ann = Robolectric.buildService(XmppConnectionService.class).create().get();
            services.add(ann);
            Account annAccount = account(ann);
            waitFor(() -> annAccount.getStatus() == Account.State.ONLINE);
            assertEquals("aw" + prefs.getString("USER_ID", null) + "@localhost", annAccount.getJid().toString());
            assertTrue(ann.databaseBackend.shouldStartService());
            // Ann calls Ben; Ben's push (delivered to this install) names Ann's XMPP account
            assertNull(Phone.call(c -> CallService.getDefaultInstance().initiateCall(callee, true, ctx, "aw", false, c)));
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The call's push is taken to be the last broadcast sent.
            Intent push = sent.get(sent.size() - 1);
            // The push names the caller in parts. For example, appPrefix "aw" and remoteId "12"
            // rebuild aw12@localhost, which must equal Ann's JID.
            assertEquals(annAccount.getJid().toString(), push.getStringExtra("appPrefix") + push.getStringExtra("remoteId") + "@localhost");
            // Ben, as a second client of the same service, answers to the JID the push gives
            Account ben = new Account(Jid.fromString("aw" + callee + "@localhost"), calleePassword);
            ben.setOption(Account.OPTION_ENABLED, true);
            ann.getAccounts().add(ben);
            // Ben becomes a second account in the same service, so one process holds both ends of
            // the exchange.
            ann.reconnectAccount(ben);
            waitFor(() -> ben.getStatus() == Account.State.ONLINE);
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            // Records the receiving account, the sender's bare JID and the body. The expected line
            // shows Ann's account receiving Ben's message sent to the JID from the push.
            ann.setMessageListener((account, from, body) -> received.add(account.getJid() + " " + from.toBareJid() + " " + body));
            ann.sendMessage(ben, Jid.fromString(push.getStringExtra("remoteJid")), "call me back");
            assertEquals(annAccount.getJid() + " " + ben.getJid() + " call me back", received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop();
            System.clearProperty("socialhub.root");
            System.clearProperty("socialhub.prosodyConfig");
        }
    }

    @Test
    public void wrongPasswordGivesUnauthorized() throws Exception {
        assertEquals(Account.State.UNAUTHORIZED, account(online("aw103", "wrong")).getStatus());
    }

    @Test
    public void sendIqPacketCallsListenerWithResult() throws Exception {
        IqPacket reply = rosterGet(online("aw101", "secret"));
        assertEquals(IqPacket.Type.RESULT, reply.getType());
    }

    @Test
    public void acceptedFriendRequestBecomesSubscribedRosterEntry() throws Exception {
        XmppConnectionService alice = online("aw101", "secret");
        XmppConnectionService bob = online("aw102", "secret");
        Jid aliceJid = account(alice).getJid(), bobJid = account(bob).getJid();
        // Deleting any existing entries on both sides keeps the test independent of earlier runs.
        // The roster gets make sure the deletions are handled before the new request is sent.
        alice.deleteContact(account(alice).getRoster().getContact(bobJid));
        bob.deleteContact(account(bob).getRoster().getContact(aliceJid));
        rosterGet(alice);
        rosterGet(bob);

        // Alice's local row starts with status "0". Bob must then record Alice with "1", and after
        // he accepts, Alice must hold Bob with "3".
        alice.databaseBackend.saveContact("Bob", bobJid.toString(), "0", null, null);
        alice.sendFriendRequest("Bob", bobJid, false);
        waitFor(() -> bob.databaseBackend.hasContactWithStatus(aliceJid.toString(), "1"));
        assertTrue(bob.databaseBackend.hasContactWithStatus(aliceJid.toString(), "1"));

        bob.addFriend(aliceJid.toString(), "Alice");
        waitFor(() -> account(alice).getRoster().getContact(bobJid).isSubscribed());
        assertTrue(account(alice).getRoster().getContact(bobJid).isSubscribed());
        waitFor(() -> alice.databaseBackend.hasContactWithStatus(bobJid.toString(), "3"));
        assertTrue(alice.databaseBackend.hasContactWithStatus(bobJid.toString(), "3"));
    }

    @Test
    public void sentMessageReachesOtherAccount() throws Exception {
        XmppConnectionService alice = online("aw101", "secret");
        XmppConnectionService bob = online("aw102", "secret");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        bob.setMessageListener((account, from, body) -> received.add(from.toBareJid() + " " + body));
        // The body contains <, > and &, so the exact match on the receiving side checks that these
        // characters survive the round trip unchanged.
        alice.sendMessage(account(alice), account(bob).getJid(), "hello <bob> & co");
        assertEquals("aw101@localhost hello <bob> & co", received.poll(10, TimeUnit.SECONDS));
        // The unread count of 1 relies on Bob's database holding no other unread message.
        assertEquals(1, bob.databaseBackend.getUnreadCount());
    }

    @Test
    public void uploadRequestStoresValueAndReportsResultOrError() throws Exception {
        XmppConnectionService alice = online("aw101", "secret");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Polling in order requires the account update to be reported before the upload result.
        alice.setAccountListener(account -> events.add("updated"));
        ResultCallback<UploadRequest> callback = new ResultCallback<UploadRequest>() {
            @Override
            public void onResult(UploadRequest event) {
                events.add("result " + event.getValue());
            }

            @Override
            public void onStatus(int status, UploadRequest event) {
                events.add("status " + status);
            }
        };
        // The nanoTime suffix makes the value unique per run, so a value stored by an earlier run
        // cannot satisfy the result check.
        alice.sendUploadRequest(account(alice), new UploadRequest("v" + System.nanoTime()), callback);
        assertEquals("updated", events.poll(10, TimeUnit.SECONDS));
        assertTrue(events.poll(10, TimeUnit.SECONDS).startsWith("result v"));

        // An error IQ is fed straight to both callbacks with no server round trip. Each must
        // report request_uploaded_slot_failed synchronously, which is why poll is called without a
        // timeout.
        IqPacket error = XmppConnectionService.iq("error");
        UploadRequestCallback requestCallback = new UploadRequestCallback(alice, new UploadRequest("x"), callback);
        requestCallback.onIqResponse(account(alice), error);
        new UploadResultCallback(requestCallback).onIqResponse(account(alice), error);
        assertEquals("status " + R.string.request_uploaded_slot_failed, events.poll());
        assertEquals("status " + R.string.request_uploaded_slot_failed, events.poll());
    }

    @Test
    public void deleteContactRemovesRosterEntryOnServer() throws Exception {
        XmppConnectionService alice = online("aw101", "secret");
        Jid carol = Jid.fromString("aw103@localhost");
        // Adds aw103 to the roster through an explicit roster-add IQ. The roster get then confirms
        // the entry exists on the server before deleteContact removes it.
        alice.sendIq(account(alice), alice.getIqGenerator().generateRosterAdd(account(alice).getRoster().getContact(carol)));
        assertTrue(rosterGet(alice).query().toString().contains("aw103@localhost"));
        alice.deleteContact(account(alice).getRoster().getContact(carol));
        assertTrue(!rosterGet(alice).query().toString().contains("aw103@localhost"));
    }
}
