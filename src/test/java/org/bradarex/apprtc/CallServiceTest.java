/*
 * Exercises CallService against a local SocialHubServer that is started for each test, with the
 * socialhub and strangerchat root properties pointed at its "aw" path so requests reach it. Each
 * service method reports through a CallService.Callback. The tests treat the value Phone.call
 * returns as the callback's error, with null meaning success. register clears the service's cached
 * userName and then registers a new user, who becomes the app's user, so the last registration
 * decides who is calling. Pushes are observed through the broadcast intents that Robolectric
 * records.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.SocialHubServer;
import host.Phone;
import model.SearchUser;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private SocialHubServer server;
    private Context ctx;
    private SharedPreferences prefs;
    /**
     * One shared default instance is used by every test; register sets its userName to null before
     * each new registration.
     */
    private final CallService cs = CallService.getDefaultInstance();

    /** Records the callback's outcome. */
    static class Result extends CallService.Callback {
        /**
         * The fields are volatile because the callback can run on a thread other than the test
         * that reads them.
         */
        volatile Exception error;
        volatile boolean done;

        public void onError(Exception e) {
            error = e;
            done = true;
        }

        public void onSuccess() {
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = SocialHubServer.start();
        System.setProperty("socialhub.root", server.root("aw"));
        System.setProperty("strangerchat.root", server.root("aw"));
        ctx = RuntimeEnvironment.getApplication();
        prefs = Global.getSharedPreference(ctx).preferences;
    }

    @After
    public void tearDown() {
        server.stop();
        // Only the paging test sets pageSize, and clearing it here keeps the other tests on the
        // server's default page size.
        System.clearProperty("socialhub.pageSize");
    }

    /** Signs a new Firebase user in, registers it under the name, and makes it the app's user. */
    private String register(String name, String pushToken) throws Exception {
        cs.userName = null;
        return Phone.register(name, pushToken);
    }

    /** The last push the messaging service handed to the push handler (which may broadcast more). */
    private Intent lastPush() {
        // Only broadcasts with an explicit component count, and the last one wins, so intents that
        // the push handler sends on without a component are skipped; the result is null when there
        // is none.
        Intent push = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getComponent() != null) push = i;
        }
        return push;
    }

    @Test
    public void registerForChatStoresTheAccountOnceAndNeedsAPushToken() throws Exception {
        String id = register("Ann", "t1");
        // A fresh registration returns a numeric id and stores the chat password and server host,
        // but saves no default picture.
        assertTrue(id.matches("\\d+"));
        assertNotNull(prefs.getString("XMPP_PWD", null));
        assertEquals("localhost", prefs.getString("XMPP_SERVER", null));
        assertNull(prefs.getString("DEFAULT_PICTURE", null));
        server.stop();
        // With the server stopped, registerForChat still reports success for the stored account.
        // Once GCM_ID is removed it fails instead, and the error arrives before the call returns,
        // since r.done is read without waiting.
        assertNull(Phone.call(c -> cs.registerForChat("42", "Ann", "Oslo", null, "project", 1, ctx, c)));
        prefs.edit().remove("GCM_ID").commit();
        Result r = new Result();
        cs.registerForChat("42", "Ann", "Oslo", null, "project", 1, ctx, r);
        assertTrue(r.done);
        assertNotNull(r.error);
    }

    @Test
    public void countryCodeAndPrefixDetailsGiveTheServers() throws Exception {
        System.setProperty("socialhub.country", "NO");
        register("Ann", "t1");
        cs.getCountryCode(ctx);
        // getCountryCode finishes asynchronously, so the loop idles the main looper and sleeps 10
        // ms for at most 1000 rounds (about 10 s) until COUNTRY_CODE appears.
        for (int i = 0; i < 1000 && prefs.getString("COUNTRY_CODE", null) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.clearProperty("socialhub.country");
        assertEquals("NO", cs.getUserCountryCode(ctx));
        // Server urls are chosen by prefix: vv and aw map to roots on the local server, and
        // firebase maps to a fixed database url. isFbUser gives FALSE for the known prefix vv and
        // null for the unknown zz.
        assertEquals(server.root("vv"), cs.getServerUrl("vv", ctx));
        assertEquals(server.root("aw"), cs.getServerUrl("aw", ctx));
        assertEquals("https://users-db.firebaseio.example/", cs.getServerUrl("firebase", ctx));
        assertEquals(Boolean.FALSE, cs.isFbUser("vv", ctx));
        assertNull(cs.isFbUser("zz", ctx));
        // The client id "vv7" splits into the prefix vv and the id 7, which gives the vv root
        // without its "_ah/api/" segment, followed by getfbpic?id=7&type=large.
        assertEquals(server.root("vv").replace("_ah/api/", "") + "getfbpic?id=7&type=large",
                cs.getFBImageUrl("vv7", "large", ctx));
    }

    @Test
    public void initiateCallDeliversAnIncomingCallToTheCallee() throws Exception {
        // The callee registers with this device's messaging token, so the server's push for it
        // arrives here; the caller uses a different token, so any push that lands here is meant
        // for the callee.
        String installToken = FirebaseMessaging.getInstance().getToken().getResult();
        String callee = register("Ben", installToken);
        String caller = register("Ann", "elsewhere");
        assertNull(Phone.call(c -> cs.initiateCall(callee, true, ctx, "aw", false, c)));
        Intent push = lastPush();
        assertEquals("INCOMING_CALL", push.getStringExtra("type"));
        assertEquals(caller, push.getStringExtra("remoteId"));
        // remoteJid joins the prefix, the caller id and the XMPP server host stored at
        // registration.
        assertEquals("aw" + caller + "@localhost", push.getStringExtra("remoteJid"));
        assertEquals("aw", push.getStringExtra("appPrefix"));
        assertEquals("Ann", push.getStringExtra("remoteName"));
        assertEquals("true", push.getStringExtra("videoStatus"));
        assertEquals(ctx.getPackageName(), MyFcmListenerService.status);
    }

    @Test
    public void updatedProfileReachesTheCallResponseStatus() throws Exception {
        // the callee is another phone: here its answered push would open a call screen, which clears statusReceived
        String callee = register("Ben", "t2");
        assertNull(Phone.call(c -> cs.updateProfileInfo(callee, "Bob", "Paris", null, 2, ctx, c)));
        register("Ann", "elsewhere");
        // Answering with true yields statusResponse 1, and the other status fields carry the name,
        // the location and the 2 that the callee set through updateProfileInfo.
        assertNull(Phone.call(c -> cs.callResponse(callee, true, ctx, "aw", c)));
        assertTrue(CallActivity.statusReceived);
        assertEquals("Bob", CallActivity.statusTitle);
        assertEquals("Paris", CallActivity.statusDescription);
        assertEquals(Integer.valueOf(2), CallActivity.statusBody);
        assertEquals(Integer.valueOf(1), CallActivity.statusResponse);
        assertEquals(ctx.getPackageName(), CallActivity.statusPackageName);
    }

    @Test
    public void chatInviteAndFileReachTheOtherUser() throws Exception {
        String installToken = FirebaseMessaging.getInstance().getToken().getResult();
        String id = register("Ben", installToken);
        register("Ann", "elsewhere");
        // Each send is checked through the most recent push, so the three steps must run in this
        // order.
        assertNull(Phone.call(c -> cs.chatViaGCM(id, "m1", "hello", "aw", ctx, "a", c)));
        assertEquals("hello", lastPush().getStringExtra("body"));
        assertEquals("CHAT_MESSAGE", lastPush().getStringExtra("type"));
        assertNull(Phone.call(c -> cs.inviteFriend(id, false, "join me", "aw", ctx, c)));
        assertEquals("INVITE_REQUEST", lastPush().getStringExtra("type"));
        assertEquals("join me", lastPush().getStringExtra("body"));
        assertNull(Phone.call(c -> cs.sendFile(id, "https://files.example/f.jpg", 10, "aw", "aw", ctx, "a", c)));
        assertEquals("https://files.example/f.jpg", lastPush().getStringExtra("body"));
    }

    @Test
    public void searchUsersInDocumentPagesWithTheCursor() throws Exception {
        // With a page size of 2, three of the four names contain "ann" regardless of case. That
        // gives a full first page and a second page of one, and Zed, registered last, is the user
        // doing the search.
        System.setProperty("socialhub.pageSize", "2");
        for (String name : new String[]{"Anna", "Annika", "Joanna", "Bob"}) {
            register(name, "t");
        }
        register("Zed", "t");
        String country = prefs.getString("COUNTRY_CODE", null);
        assertNull(Phone.call(c -> cs.searchUsersInDocument("ann", country, ctx, false, c)));
        assertEquals(2, ((List<?>) CallActivity.searchUsersObj).size());
        // A full page leaves LAST_DOC_CURSOR set. Passing true continues from it, and the short
        // final page clears it.
        assertNotNull(prefs.getString("LAST_DOC_CURSOR", null));
        assertNull(Phone.call(c -> cs.searchUsersInDocument("ann", country, ctx, true, c)));
        List<SearchUser> page2 = (List<SearchUser>) CallActivity.searchUsersObj;
        assertEquals(1, page2.size());
        assertEquals("Joanna", page2.get(0).getName());
        assertNull(prefs.getString("LAST_DOC_CURSOR", null));
    }

    @Test
    public void searchesAndContactSyncReportANetworkError() throws Exception {
        register("Ann", "t");
        prefs.edit().putString("LAST_DOC_CURSOR", "2").commit();
        // Once the server is stopped, each call below passes an IOException to its callback.
        server.stop();
        assertTrue(Phone.call(c -> cs.searchUsersInDocument("ann", "NO", ctx, true, c)) instanceof IOException);
        // the next recent search asks for the same page
        assertEquals("2", prefs.getString("LAST_DOC_CURSOR", null));
        assertTrue(Phone.call(c -> cs.searchUsersRestAPI("ann", ctx, c)) instanceof IOException);
        assertTrue(Phone.call(c -> cs.syncMobileNumbers(new ArrayList<>(), ctx, true, c)) instanceof IOException);
    }

    @Test
    public void unknownRemoteAndBadTokenAreErrors() throws Exception {
        register("Ann", "t");
        // Id 999 was never registered, so the server answers INVALID_REMOTE. A forged token that
        // stays valid for another hour (3600_000 ms) is refused with AUTH_FAILED.
        assertEquals("INVALID_REMOTE", Phone.call(c -> cs.initiateCall("999", false, ctx, "aw", false, c)).getMessage());
        cs.setFirebaseToken("forged", System.currentTimeMillis() + 3600_000, "anonymous", ctx);
        assertEquals("AUTH_FAILED", Phone.call(c -> cs.chatViaGCM("1", "m", "x", "aw", ctx, "a", c)).getMessage());
        prefs.edit().putBoolean("REGID_SEND_TO_SERVER", false).commit();
        // With REGID_SEND_TO_SERVER false, registerForChat fails the same way under the forged
        // token.
        assertEquals("AUTH_FAILED", Phone.call(c -> cs.registerForChat("42", "Ann", "Oslo", null, "p", 1, ctx, c)).getMessage());
    }

    @Test
    public void sendMsgToStrangerReachesAnotherUser() throws Exception {
        String installToken = FirebaseMessaging.getInstance().getToken().getResult();
        register("Ben", installToken);
        // Ben asks and waits for the next user who asks
        assertNull(Phone.call(c -> cs.sendMsgToStranger("LIVETALK", "Ben", "ben", ctx, c)));
        // No push arrives yet, because no other user was waiting.
        assertNull(lastPush());
        register("Ann", "elsewhere");
        // The second user's request is matched with the one already waiting, whose device gets a
        // LIVETALK push carrying the id "me" given here.
        assertNull(Phone.call(c -> cs.sendMsgToStranger("LIVETALK", "hi", "me", ctx, c)));
        assertEquals("LIVETALK", lastPush().getStringExtra("type"));
        assertEquals("me", lastPush().getStringExtra("remoteId"));
    }
}
