/*
 * Signs up two users on a backend started for each test, runs both accounts in one
 * XmppConnectionService, and drives ConversationActivity. An incoming message must appear in the
 * chat list with a badge, opening the chat must clear the badge, and a reply typed on screen must
 * reach the other account. The helpers share static fields, so signIn must run first in each test,
 * and tearDown destroys the service and stops the backend.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import app.dialog.BadgeUtils;
import backend.SocialHubServer;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;
import jid.Jid;
import xmpp.Account;
import xmpp.Message;
import xmpp.Session;

/** The chats screen after sign-in, with a second user ("Bob") on prosody as another account of the same service. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    static SocialHubServer server;
    static XmppConnectionService service;

    /** Registers a user with the backend as sign-in does; returns its XMPP account (the preferences are then that user's). */
    static Account register(String name) throws Exception {
        // Registration rewrites the default preferences, so USER_ID, XMPP_SERVER and XMPP_PWD are
        // read at once, before another register overwrites them.
        Phone.register(name, "push-" + name);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Account account = new Account(Jid.fromParts("aw" + prefs.getString("USER_ID", null), prefs.getString("XMPP_SERVER", null), null), prefs.getString("XMPP_PWD", null));
        account.setOption(Account.OPTION_ENABLED, true);
        return account;
    }

    /** Signs up Bob, then Ann (the app's user); the service runs Ann's account and Bob's as its second. */
    static Account[] signIn() throws Exception {
        server = Phone.startBackend();
        // Resets the static roster hash so that a value left by an earlier test does not carry
        // into this one.
        StartConversationActivity.lastRosterHash = 0;
        Phone.boot(RuntimeEnvironment.getApplication());
        Account bob = register("Bob");
        // Ann is registered last, so the preferences hold her data when the service is built; that
        // is why she is account 0 and Bob is added as a second account.
        Account ann = register("Ann");
        service = Phone.service();
        service.getAccounts().add(bob);
        service.reconnectAccount(bob);
        Phone.waitFor(() -> ann().getStatus() == Account.State.ONLINE && bob.getStatus() == Account.State.ONLINE);
        assertEquals(Account.State.ONLINE, bob.getStatus());
        return new Account[]{ann(), bob};
    }

    static Account ann() {
        return service.getAccounts().get(0);
    }

    @After
    public void tearDown() {
        signOut();
    }

    static void signOut() {
        // The null check lets signOut run when signIn failed before a service existed, or after a
        // test has already destroyed one.
        if (service != null) {
            service.onDestroy();
            service = null;
        }
        Phone.stopBackend(server);
    }

    static String badge(XmppActivity activity) {
        // Builds the options menu on a RoboMenu and reads the ic_badge layer of the notification
        // icon. It returns the badge text, or "" when that layer is not a BadgeDrawable.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.menu_notification).getIcon();
        return icon.findDrawableByLayerId(R.id.ic_badge) instanceof BadgeUtils.BadgeDrawable
                ? ((BadgeUtils.BadgeDrawable) icon.findDrawableByLayerId(R.id.ic_badge)).getText() : "";
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Messages render as their status and body, and sessions as their JID. Any other
            // adapter item throws ClassCastException.
            out.append(item instanceof Message ? ((Message) item).getStatus() + " " + ((Message) item).getBody() : ((Session) item).getJid()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void incomingMessageShowsWithBadgeAndReplyReachesSender() throws Exception {
        Account[] accounts = signIn();
        Account ann = accounts[0], bob = accounts[1];
        ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        ListView list = chats.findViewById(R.id.conversations_list), messages = chats.findViewById(R.id.messages_view);
        assertEquals("", badge(chats));

        // Sending on another thread leaves the test thread free to poll the list until the message
        // shows up.
        new Thread(() -> service.sendMessage(bob, ann.getJid(), "hi Ann")).start();
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(bob.getJid() + "\n", rows(list));
        assertEquals("1", badge(chats));

        // Opening the only chat must show the incoming message and bring the badge back to "".
        shadowOf(list).performItemClick(0);
        assertEquals("0 hi Ann\n", rows(messages));
        assertEquals("", badge(chats));
        ((TextView) chats.findViewById(R.id.textinput)).setText("hi Bob");
        chats.findViewById(R.id.textSendButton).performClick();
        // A session seen from Bob's account, so messages stored under it count Ann's reply.
        Session atBob = new Session(null, bob, ann.getJid(), 0);
        assertTrue(Phone.waitFor(() -> service.databaseBackend.getMessages(atBob).size() == 1));
        assertEquals("hi Bob", service.databaseBackend.getMessages(atBob).get(0).getBody());
        new Thread(() -> service.sendMessage(bob, ann.getJid(), "how are you?")).start();
        assertTrue(Phone.waitFor(() -> messages.getAdapter().getCount() == 3));
        // The reply is listed between the two incoming messages, in arrival order.
        assertEquals("0 hi Ann\n2 hi Bob\n0 how are you?\n", rows(messages));
    }

    @Test
    public void openChatsOutliveTheService() throws Exception {
        Account[] accounts = signIn();
        new Thread(() -> service.sendMessage(accounts[1], accounts[0].getJid(), "hi Ann")).start();
        assertTrue(Phone.waitFor(() -> service.getConversations().size() == 1));
        // The service is destroyed and a new one built before the activity starts, so the chat row
        // and the badge count of 1 must be shown with the new service.
        service.onDestroy();
        service = Phone.service();
        ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        ListView list = chats.findViewById(R.id.conversations_list);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(accounts[1].getJid() + "\n", rows(list));
        assertEquals("1", badge(chats));
    }
}
