/*
 * Drives the pending-requests screen against a live XMPP server, with two clients in one process.
 * annAsksMe registers two users and runs Ann's account on a second XmppConnectionService. It then
 * signs the app in as the other user and waits until Ann's request is stored. open reaches the
 * screen through the chats screen's menu, and answer taps a named row and presses one button of
 * the dialog that opens. Both tests call annAsksMe first, because open and mine rely on the
 * service it sets, and tearDown destroys every service created.
 */
package eu.pelnemex.conversations.ui;

import static eu.pelnemex.conversations.ui.ManageAccountActivityTest.register;
import static eu.pelnemex.conversations.ui.ManageAccountActivityTest.signIn;
import static eu.pelnemex.conversations.ui.ManageAccountActivityTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;
import jid.Jid;
import xmpp.Account;
import xmpp.Contact;

/**
 * Friend requests from the chats screen's menu. The other user is a second client of the same
 * prosody (.ci/prosody-start); the two share the app's database, as one process holds both.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingInviteContactActivityTest {
    /**
     * Each service is added as soon as it is built, so tearDown destroys both clients even when a
     * test fails half way.
     */
    private final List<XmppConnectionService> services = new ArrayList<>();
    private String ann, me;
    private XmppConnectionService other, service;

    @After
    public void tearDown() {
        for (XmppConnectionService s : services) {
            s.onDestroy();
        }
    }

    /** Ann online on her own client; then the app signed in as me, and Ann's request to me stored as received. */
    private void annAsksMe() throws Exception {
        ann = register();
        me = register();
        // This is written before either service is created, so the server setting is already in
        // place when they start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("XMPP_SERVER", "localhost").commit();
        other = Robolectric.buildService(XmppConnectionService.class).create().get();
        services.add(other);
        // Ann's account goes straight into the second service's list and is enabled, so
        // reconnectAccount connects it without any sign-in screen.
        Account account = new Account(Jid.fromString(ann + "@localhost"), "pw");
        account.setOption(Account.OPTION_ENABLED, true);
        other.getAccounts().add(account);
        other.reconnectAccount(account);
        service = signIn(me);
        services.add(service);
        // The request is sent only once both accounts are online; until polls the condition, and
        // assertTrue fails if it never holds.
        assertTrue(until(() -> account.getStatus() == Account.State.ONLINE && mine().getStatus() == Account.State.ONLINE));
        other.sendFriendRequest("Me", jid(me), false);
        // The check reads the database the app uses, which both services share; the row for Ann
        // must carry status "1".
        assertTrue(until(() -> service.databaseBackend.hasContactWithStatus(ann + "@localhost", "1")));
    }

    private Account mine() {
        // The app's service is expected to hold its signed-in account first; with no account,
        // get(0) throws IndexOutOfBoundsException.
        return service.getAccounts().get(0);
    }

    private static Jid jid(String user) throws Exception {
        return Jid.fromString(user + "@localhost");
    }

    private static PendingInviteContactActivity open() {
        ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        shadowOf(chats).clickMenuItem(R.id.action_pending_invite);
        // Robolectric only records the intent that the menu click started, so the screen is built
        // from that intent here.
        return Robolectric.buildActivity(PendingInviteContactActivity.class, shadowOf(chats).getNextStartedActivity()).setup().get();
    }

    /** Taps the row showing the name and answers the request dialog with the button. */
    private static void answer(PendingInviteContactActivity screen, String name, int button) throws Exception {
        // The row is awaited first because the list fills asynchronously.
        assertTrue(until(() -> Phone.screen(screen).contains("entry_name: " + name)));
        ListView list = screen.getListView();
        // Only laid-out children are searched. A match is clicked with its child index as both
        // position and id, so the second visible row gives position 1; this matches adapter
        // positions only while the list is not scrolled.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.entry_name)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
                return;
            }
        }
        // This is reached when the screen text named the row but no laid-out child's entry_name
        // equals it exactly.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void acceptedRequestJoinsTheRosterSubscribed() throws Exception {
        annAsksMe();
        PendingInviteContactActivity screen = open();
        assertTrue(until(() -> Phone.screen(screen).contains("entry_name: " + ann + "\nentry_detail: Request received")));
        answer(screen, ann, AlertDialog.BUTTON_POSITIVE);
        // Approval shows on two sides: on Ann's client, my contact becomes subscribed; on mine,
        // Ann is in the roster with OPTION_FROM set.
        Contact meOnAnnsRoster = other.getAccounts().get(0).getRoster().getContact(jid(me));
        assertTrue(until(meOnAnnsRoster::isSubscribed));
        Contact annOnMyRoster = mine().getRoster().getContact(jid(ann));
        assertTrue(until(() -> annOnMyRoster.isInRoster() && annOnMyRoster.getOption(Contact.OPTION_FROM)));
        // The answered request then leaves the list.
        assertTrue(until(() -> !Phone.screen(screen).contains(ann)));
    }

    @Test
    public void blockedRequestIsRefusedAndListedAsBlocked_sentOneResentThenDeleted() throws Exception {
        annAsksMe();
        String bob = register();
        // Bob is only stored locally with status "0", and no request is sent over XMPP, so the
        // list holds a second row for the later buttons.
        service.databaseBackend.saveContact("Bob", bob + "@localhost", "0", null, null);
        Contact meOnAnnsRoster = other.getAccounts().get(0).getRoster().getContact(jid(me));
        // Ann's request must be pending on her side before the refusal, so that its disappearance
        // shows the neutral button answered it.
        assertTrue(until(meOnAnnsRoster::hasPendingRequest));
        PendingInviteContactActivity screen = open();

        answer(screen, ann, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(until(() -> !meOnAnnsRoster.hasPendingRequest()));
        assertTrue(until(() -> !Phone.screen(screen).contains(ann)));
        // The blocked list is shown through the menu toggle, and Ann is back there with the detail
        // Blocked.
        shadowOf(screen).clickMenuItem(R.id.action_toggle_blocked);
        assertTrue(until(() -> Phone.screen(screen).contains("entry_name: " + ann + "\nentry_detail: Blocked")));

        // The positive button on Bob's row sends a request, seen as a pending request on my roster
        // contact; the negative button then drops his row and his database contact.
        answer(screen, "Bob", AlertDialog.BUTTON_POSITIVE);
        Contact bobOnMyRoster = mine().getRoster().getContact(jid(bob));
        assertTrue(until(bobOnMyRoster::hasPendingRequest));
        answer(screen, "Bob", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(until(() -> !Phone.screen(screen).contains("Bob")));
        assertFalse(service.databaseBackend.hasContact(bob + "@localhost"));
    }
}
