/*
 * Exercises the friends screen on top of ConversationActivityTest's shared sign-in, with two
 * accounts on one server. friends() opens the screen from the chats list's menu, and link() opens
 * it from an xmpp: URI and returns the dialog that appears. chat() consumes the next started
 * screen and returns the JID of the conversation it shows. The tests add, find, open, block and
 * delete friends, join a room, check where the floating buttons lead, and follow roster sync with
 * Firebase. Every helper reads the service from ConversationActivityTest.service; one test
 * replaces it to act as a fresh process, and tearDown signs out after each test.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.firebase.model.FirebaseRoster;
import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;
import stanzas.IqPacket;
import xml.Element;
import xmpp.Account;
import xmpp.Contact;
import xmpp.Session;

/** The friends screen, opened from the chats list after sign-in or by a link; Bob is a second account on prosody. */
@RunWith(RobolectricTestRunner.class)
public class StartConversationActivityTest {

    @After
    public void tearDown() {
        // Each test signs in afresh, so the shared sign-in is undone here, even after a failed
        // assertion.
        ConversationActivityTest.signOut();
    }

    private static XmppConnectionService service() {
        // The static field is read on each call rather than kept, because one test assigns a new
        // service to it part way through.
        return ConversationActivityTest.service;
    }

    /** The chats list's "Friends" action. */
    private static StartConversationActivity friends() {
        ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        // The menu item is handed to onOptionsItemSelected directly, and the activity that this
        // started is then built from its recorded intent.
        chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_conversation));
        return Robolectric.buildActivity(StartConversationActivity.class, shadowOf(chats).getNextStartedActivity()).setup().get();
    }

    /** A link the system hands to the friends screen, and the dialog it opens. */
    private static AlertDialog link(String uri) throws InterruptedException {
        // Only the dialog matters here; the screen opens it asynchronously, so the helper waits
        // until a dialog exists before casting it.
        Robolectric.buildActivity(StartConversationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The JID of the chat that the next started screen shows. */
    private static String chat() {
        // getNextStartedActivity consumes the intent, so consecutive calls read consecutive
        // starts; the conversation is looked up by its conversationUuid extra.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        return service().findConversationByUuid(next.getStringExtra("conversationUuid")).getJid().toString();
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // Adapter items are read rather than child views, so rows that are filtered in but not
        // laid out still count. One friend shown as bob1 gives "bob1\n", and an empty list gives
        // "".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(((Contact) list.getAdapter().getItem(i)).getDisplayName()).append('\n');
        }
        return out.toString();
    }

    /** Bob's side accepting Ann's friend request, as his app does. */
    private static void accept(Account bob, Account ann) throws InterruptedException {
        // The presence is sent from Bob's account in the same service, and the helper waits until
        // Ann's roster sees the subscription.
        service().sendPresencePacket(bob, new Element("presence").setAttribute("to", ann.getJid().toString()).setAttribute("type", "subscribed"));
        assertTrue(Phone.waitFor(() -> ann.getRoster().getContact(bob.getJid()).isSubscribed()));
    }

    @Test
    public void friendAddedByIdIsListedFoundOpenedAndDeleted() throws Exception {
        // signIn returns Ann, the signed-in user, at index 0 and Bob at index 1.
        Account[] accounts = ConversationActivityTest.signIn();
        Account ann = accounts[0], bob = accounts[1];
        String bobName = bob.getJid().getLocalpart();
        // The positive button of the link dialog adds Bob and opens his chat, so chat() must name
        // him.
        AlertDialog add = link("xmpp:" + bob.getJid());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(bob.getJid().toString(), chat());
        // Bob accepts only after Ann's request exists, so the roster ends with a subscribed
        // contact.
        accept(bob, ann);

        StartConversationActivity friends = friends();
        ListView list = friends.findViewById(android.R.id.list);
        // The list fills asynchronously, so the helper waits for its single row before reading it.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(bobName + "\n", rows(list));
        shadowOf(list).performItemClick(0);
        assertEquals(bob.getJid().toString(), chat());

        friends = friends();
        // a link to Bob that reaches the open friends screen opens his chat
        friends.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xmpp:" + bob.getJid())));
        // The link reaches the already open screen through onNewIntent, not through a new
        // activity.
        assertEquals(bob.getJid().toString(), chat());
        ListView shown = friends.findViewById(android.R.id.list);
        // The search key reveals the search field, and each setText below refilters the list at
        // once.
        friends.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        EditText search = friends.findViewById(R.id.search_field);
        search.setText("nobody");
        assertEquals("", rows(shown));
        // The middle four characters of Bob's localpart (indexes 3 to 6) must still match him;
        // this needs a localpart of at least seven characters.
        search.setText(bobName.substring(3, 7));
        assertEquals(bobName + "\n", rows(shown));
        // Hiding offline friends with an unchecked menu item still lists Bob while he is online.
        friends.onOptionsItemSelected(new RoboMenuItem(R.id.action_hide_offline));
        assertEquals(bobName + "\n", rows(shown));
        // Disabling Bob's account and reconnecting takes him offline; the helper waits until Ann
        // holds no presence for him.
        bob.setOption(Account.OPTION_ENABLED, false);
        service().reconnectAccount(bob);
        assertTrue(Phone.waitFor(() -> ann.getRoster().getContact(bob.getJid()).getPresences().size() == 0));
        // A new search text forces a refilter, which now drops the offline Bob.
        search.setText(bobName.substring(2));
        assertEquals("", rows(shown));
        // Selecting the item reported as checked brings the offline Bob back into the filtered
        // list.
        RoboMenuItem hidden = new RoboMenuItem(R.id.action_hide_offline);
        hidden.setChecked(true);
        friends.onOptionsItemSelected(hidden);
        assertEquals(bobName + "\n", rows(shown));

        // The long click needs a laid-out child view, so the helper waits for one.
        Phone.waitFor(() -> shown.getChildCount() == 1);
        shown.getChildAt(0).performLongClick();
        ListView contextMenu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Delete is expected as the last entry of the context menu, and that entry is picked.
        assertEquals("Delete", contextMenu.getAdapter().getItem(contextMenu.getAdapter().getCount() - 1).toString());
        shadowOf(contextMenu).performItemClick(contextMenu.getAdapter().getCount() - 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, Bob leaves both the list and Ann's roster.
        assertTrue(Phone.waitFor(() -> shown.getAdapter().getCount() == 0));
        assertFalse(ann.getRoster().getContact(bob.getJid()).isInRoster());
    }

    @Test
    public void roomLinkJoinsRoomAndMenuEntriesOpenTheirScreens() throws Exception {
        Account ann = ConversationActivityTest.signIn()[0];
        // The ?join link opens the join dialog. The room name is typed and the password is
        // switched off before confirming.
        AlertDialog join = link("xmpp:party@conference.localhost?join");
        ((EditText) join.findViewById(R.id.jid)).setText("party");
        ((CheckBox) join.findViewById(R.id.password_toggle)).setChecked(false);
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String room = "party" + ann.getJid().getLocalpart() + "@conference.localhost";
        assertEquals(room, chat());
        // the server has the room, with Ann in it
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // A disco#info query to the room checks the server side. The reply arrives on another
        // thread, so it is passed through a queue that is polled for up to 10 seconds.
        IqPacket info = new IqPacket();
        info.setIqAttribute("type", "get");
        info.setIqAttribute("to", room);
        info.query().setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        service().sendIqPacket(ann, info, (account, reply) -> replies.add(reply.toString()));
        // A result must come back whose occupant count is 1, meaning Ann alone.
        assertTrue(replies.poll(10, TimeUnit.SECONDS).matches(".*type=\"result\".*roominfo_occupants.*<value>1</value>.*"));

        StartConversationActivity friends = friends();
        // Each expected string pairs with fabs at the same index. It is the screen's short class
        // name with ".ui." removed, followed by its extras.
        String[] opened = {"InviteContactActivity {multiple=true}", "FirebaseGridActivity {searchType=new, multiple=true}",
                "FirebaseGridActivity {searchType=trending, multiple=true}", "FirebaseGridActivity {searchType=nearby, multiple=true}"};
        int[] fabs = {R.id.add_friend_fab, R.id.add_group_fab, R.id.add_group_trending_fab, R.id.add_group_nearby_fab};
        for (int i = 0; i < fabs.length; i++) {
            friends.findViewById(R.id.floating_menu).findViewById(fabs[i]).performClick();
            Intent next = shadowOf(friends).getNextStartedActivity();
            // ".ui.InviteContactActivity" with extras Bundle[{multiple=true}] becomes
            // "InviteContactActivity {multiple=true}".
            assertEquals(opened[i], next.getComponent().getShortClassName().replace(".ui.", "") + " " + next.getExtras().toString().replace("Bundle[", "").replace("]", ""));
        }
        // This button opens a chat directly instead of another screen.
        friends.findViewById(R.id.add_talk2strangers_fab).performClick();
        assertEquals("dvtalk2strangers@chat.example", chat());

        // random chat: the permissions it asks for, granted, then the rules alert
        friends.findViewById(R.id.chat_fab).performClick();
        // Robolectric records the permission request as a started activity, whose extra lists the
        // permissions asked for.
        String[] asked = shadowOf(friends).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The result is delivered by hand. new int[n] is all zeros, which equals
        // PackageManager.PERMISSION_GRANTED for every permission.
        friends.onRequestPermissionsResult(8957, asked, new int[asked.length]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the start posted after the rules dialog runs before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.nortavo.videocalling.FirstActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rosterSyncSendsFirebaseRosterToTheServerAndMarksUnreadableRows() throws Exception {
        Account[] accounts = ConversationActivityTest.signIn();
        Account ann = accounts[0], bob = accounts[1];
        // an earlier install pushed Bob; sign-in marks the roster as pushed
        FirebaseDatabase.getInstance(service().getProfileDatabase()).getReference("rosters").child(ann.getUsername())
                .child(bob.getJid().getLocalpart()).setValue(new FirebaseRoster("Bob", "#1E88E5", null, "1"));
        // The preference marks the roster as already pushed, so opening the screen reads Firebase
        // instead of writing to it.
        service().getPreferences().edit().putString("firebaseRosterPushed", "Y").commit();

        StartConversationActivity friends = friends();
        // Opening the screen turns the Firebase entry into a pending request, with the name taken
        // from it.
        assertTrue(Phone.waitFor(() -> ann.getRoster().getContact(bob.getJid()).hasPendingRequest()));
        assertEquals("Bob", ann.getRoster().getContact(bob.getJid()).getDisplayName());
        accept(bob, ann);
        ListView list = friends.findViewById(android.R.id.list);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals("Bob\n", rows(list));

        // without social sync the walk also reads the app's own rows, whose ids make no JID: each is marked done
        service().getPreferences().edit().putBoolean("faceBookSync", false).commit();
        // The screen is opened again only to run the sync; the rows are then checked through
        // rosterFlag.
        friends();
        assertTrue(Phone.waitFor(() -> "1".equals(rosterFlag("dvsupport@localhost"))));
        // The second row is already marked when the first one is, so it is read once without
        // waiting.
        assertEquals("1", rosterFlag("dvtalk2strangers@chat.example"));
    }

    @Test
    public void presenceRequestAndRemovalAskFirst() throws Exception {
        Account[] accounts = ConversationActivityTest.signIn();
        Account ann = accounts[0], bob = accounts[1];
        link("xmpp:" + bob.getJid()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The intent is consumed here, so later helpers see only newer starts.
        Session chat = service().findConversationByUuid(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("conversationUuid"));
        // Bob refuses Ann's request once the server holds it: opening his chat asks before requesting his presence again
        Contact his = ann.getRoster().getContact(bob.getJid());
        // The server must hold Ann's request before Bob refuses it; afterwards Bob stays in the
        // roster with OPTION_ASKING cleared.
        assertTrue(Phone.waitFor(() -> his.getOption(Contact.OPTION_ASKING)));
        service().sendPresencePacket(bob, new Element("presence").setAttribute("to", ann.getJid().toString()).setAttribute("type", "unsubscribed"));
        assertTrue(Phone.waitFor(() -> his.isInRoster() && !his.getOption(Contact.OPTION_ASKING)));
        StartConversationActivity friends = friends();
        // the request is offered only while the account is online
        assertTrue(Phone.waitFor(() -> ann.getStatus() == Account.State.ONLINE));
        // The callback fails the test if the chat opens before the dialog is answered.
        friends.resolveContactJid(chat, () -> fail("no chat before the answer"));
        assertEquals("Ask this contact to share presence?", shown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the request again, so OPTION_ASKING returns.
        assertTrue(Phone.waitFor(() -> his.getOption(Contact.OPTION_ASKING)));

        friends.showRemoveDialog(his);
        assertEquals("Remove this friend from your list?", shown());
        // The remove dialog changes nothing until it is confirmed.
        assertTrue(his.isInRoster());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> !his.isInRoster()));
    }

    /** The message of the dialog on screen. */
    private static String shown() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This returns null once the latest dialog is dismissed, so a check against an expected
        // message then fails.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void referrerWhoseIdMakesNoAddressIsDroppedAndTheSyncGoesOn() throws Exception {
        ConversationActivityTest.signIn();
        // "aw 7" contains a space and cannot form an address; the sync must drop it and still
        // finish.
        service().getPreferences().edit().putString("referrerJid", "aw 7").putString("referrerName", "Nobody").commit();
        friends();
        // The one conversation the sync creates signals that it ran to the end.
        assertTrue(Phone.waitFor(() -> service().getConversations().size() == 1));
        assertNull(service().getPreferences().getString("referrerJid", null));
    }

    @Test
    public void talk2StrangersWelcomeIsAnUnreadChatNotARequest() throws Exception {
        ConversationActivityTest.signIn();
        friends();
        assertTrue(Phone.waitFor(() -> service().getConversations().size() == 1));
        ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        ListView list = chats.findViewById(R.id.conversations_list);
        // The adapter builds the first row directly, without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Talk2Strangers", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("Welcome!"));
        assertEquals("1", ConversationActivityTest.badge(chats));
        // The welcome arrives as a chat only, so no contact row is stored for it.
        assertFalse(service().databaseBackend.hasContact("dvtalk2strangers@chat.example"));
    }

    @Test
    public void contactMenuBlocksThenDeletesTheFriendNotTheAccount() throws Exception {
        Account[] accounts = ConversationActivityTest.signIn();
        Account ann = accounts[0], bob = accounts[1];
        link("xmpp:" + bob.getJid()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chat();
        accept(bob, ann);
        // Bob's message gives the unread count, which the helper waits to reach 2 together with
        // the row.
        service().sendMessage(bob, ann.getJid(), "Hi");
        ListView list = friends().findViewById(android.R.id.list);
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 1 && service().databaseBackend.getUnreadCount() == 2));
        // The menu's third entry reads "Emphasize" and blocks Bob, which the database records.
        assertEquals("Block contact: " + bob.getJid() + " will be blocked: its requests are refused.", emphasize(list, "Emphasize"));
        assertTrue(service().databaseBackend.isBlocked(bob.getJid().toString()));

        // A new process: the block is read back with the roster, and his XMPP messages are dropped.
        service().onDestroy();
        // A new service stands for a new process. Bob's account is added to it again so he can
        // send, and the block must be read back with the roster.
        ConversationActivityTest.service = Phone.service();
        service().getAccounts().add(bob);
        service().reconnectAccount(bob);
        ListView again = friends().findViewById(android.R.id.list);
        Contact his = ConversationActivityTest.ann().getRoster().getContact(bob.getJid());
        assertTrue(Phone.waitFor(() -> again.getChildCount() == 1 && his.isBlocked() && bob.getStatus() == Account.State.ONLINE));
        // lastSeen is taken as a baseline, and the presence is sent after the message. Once
        // lastSeen changes, the message has had its turn, and the unchanged count of 2 shows it
        // was dropped.
        long seen = his.lastSeen.time;
        service().sendMessage(bob, ann.getJid(), "Hallo?");
        service().sendPresencePacket(bob, new Element("presence").setAttribute("to", ann.getJid().toString()));
        assertTrue(Phone.waitFor(() -> his.lastSeen.time != seen));
        assertEquals(2, service().databaseBackend.getUnreadCount());
        // For a blocked friend, the same menu entry reads "De-emphasize" and deletes the friend.
        // Ann's account stays online and keeps one unread badge.
        assertEquals("Delete contact: " + bob.getJid() + " will be deleted from your friends.", emphasize(again, "De-emphasize"));
        assertTrue(Phone.waitFor(() -> again.getAdapter().getCount() == 0));
        assertFalse(his.isInRoster());
        assertEquals(Account.State.ONLINE, ConversationActivityTest.ann().getStatus());
        assertEquals("1", ConversationActivityTest.badge(Robolectric.buildActivity(ConversationActivity.class).setup().get()));
    }

    /** Long-presses the first friend, checks the title of the menu's third entry, picks it and confirms; the dialog's title and message. */
    private static String emphasize(ListView list, String title) {
        list.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third entry, at index 2, is checked by its title before it is picked.
        assertEquals(title, menu.getAdapter().getItem(2).toString());
        shadowOf(menu).performItemClick(2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title and message are read before confirming, and the looper is then idled so the
        // posted work finishes before the caller checks.
        String text = shadowOf(confirm).getTitle() + ": " + shadowOf(confirm).getMessage();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private static String rosterFlag(String userId) {
        // The cursor is closed by try-with-resources; a user_id with no row gives null.
        try (Cursor c = service().databaseBackend.getReadableDatabase().rawQuery("SELECT updated_flag FROM roster WHERE user_id = ?", new String[]{userId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
