/*
 * Exercises the invite screen against a backend started for each test, with the phone booted in
 * setUp. Helpers register other users through the backend, sign the app's user in and start its
 * service, and type a search into the action bar field. Another helper counts the INVITE_REQUEST
 * broadcasts that pushes delivered naming a given JID. Users registered with this install's push
 * token have their invites pushed to this install, where they show up as broadcasts. The tests
 * cover an invite link that opens a profile and a name search that sends a request. They also
 * cover rejected searches and unknown ids, and inviting several checked users at once.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.SocialHubServer;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;

/** The invite screen against the backend replacement, the in-memory Realtime Database and prosody. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private SocialHubServer server;
    private XmppConnectionService service;

    private String installToken;

    @Before
    public void setUp() throws Exception {
        // The install's push token is read before the backend starts, so register can give it to
        // other users and their pushes come back to this install.
        installToken = FirebaseMessaging.getInstance().getToken().getResult();
        server = Phone.startBackend();
        Phone.boot(ctx);
    }

    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
        Phone.stopBackend(server);
    }

    /** Signs a new user in and registers it as sign-in does (pushes to it reach pushToken); returns its JID. */
    private static String register(String name, String pushToken) throws Exception {
        // Phone.register returns the new user's id; the JID puts "aw" before it and the prosody
        // domain after it, so an id 123 gives aw123@localhost.
        return "aw" + Phone.register(name, pushToken) + "@localhost";
    }

    /** The app's user signs up from the launcher (its country comes with sign-in); returns its JID, and starts the XMPP service. */
    private String signedIn() throws Exception {
        Phone.signUp("Annie");
        // Clears the activities that the launcher sign-up started, so a test's
        // getNextStartedActivity sees only what the screen under test opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        service = Phone.service();
        // Builds Annie's JID from the USER_ID that sign-up stored, the same way register builds
        // the others'.
        return "aw" + prefs.getString("USER_ID", null) + "@localhost";
    }

    /** Opens the search field of the action bar, types the text and presses Enter. */
    private static void search(InviteContactActivity activity, String text) throws Exception {
        // The field becomes visible only after the search action is clicked; a later search finds
        // it already open and reuses it.
        if (activity.getSearchEditText().getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.action_search_contacts).performClick();
            Phone.waitFor(() -> activity.getSearchEditText().getVisibility() == View.VISIBLE);
        }
        EditText field = activity.getSearchEditText();
        field.setText(text);
        // Reset here so the wait below and the caller's toast() see only a toast this search
        // produced.
        ShadowToast.reset();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits for either a toast or a non-empty result list. The result is not checked, so a
        // search producing neither just times out and leaves the caller's assertions to fail.
        Phone.waitFor(() -> ShadowToast.shownToastCount() > 0 || !activity.getItems().isEmpty());
    }

    /** Invite requests that pushes brought to this install's push handler from the user. */
    private static long invitesPushedFrom(String jid) {
        // Every broadcast the application sent is scanned; only those whose type extra is
        // INVITE_REQUEST and whose remoteJid extra equals jid are counted.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "INVITE_REQUEST".equals(i.getStringExtra("type")) && jid.equals(i.getStringExtra("remoteJid"))).count();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void inviteLinkOpensTheProfileAndANameSearchSendsTheRequest() throws Exception {
        String ben = register("Benjamin", installToken);
        String ann = signedIn();
        // Ben's profile id is his XMPP local part, under which the backend published his profile
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-three.example/p/" + ben.replace("@localhost", "")));
        // The link must resolve through the manifest to the invite screen as the first matching
        // activity.
        assertEquals(InviteContactActivity.class.getName(), ctx.getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name);
        InviteContactActivity activity = Robolectric.buildActivity(InviteContactActivity.class, link).setup().get();
        // Opening the link starts the profile screen at once, with Ben's name and his JID's local
        // part as the profile id.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(ctx, MyProfileDetailsActivity.class), profile.getComponent());
        assertEquals("Benjamin", profile.getStringExtra("profileName"));
        assertEquals(ben.replace("@localhost", ""), profile.getStringExtra("profileId"));

        // The country button is clicked before the name search; Benjamin's row then shows Oslo as
        // its detail.
        activity.findViewById(R.id.rb_submit_country).performClick();
        search(activity, "benj");
        assertTrue(Phone.screen(activity).contains("entry_name: Benjamin\nentry_detail: Oslo"));
        activity.getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog empties the result list, and Ben is stored as a contact with status
        // "0".
        assertTrue(Phone.waitFor(() -> activity.getItems().isEmpty()));
        assertTrue(service.databaseBackend.hasContactWithStatus(ben, "0"));
        // the backend pushes the request to Ben's install (this one), naming Annie
        assertTrue(Phone.waitFor(() -> invitesPushedFrom(ann) == 1));
    }

    @Test
    public void shortTextAndRefusedOrUnknownIdsOpenNothing() throws Exception {
        signedIn();
        InviteContactActivity activity = Robolectric.buildActivity(InviteContactActivity.class,
                new Intent(ctx, InviteContactActivity.class).putExtra("multiple", true)).setup().get();
        // "be" is only two characters, so it is rejected with the toast below before any lookup.
        search(activity, "be");
        assertEquals("enter more than 3 char.", toast());
        // Switches to searching by profile id, where '.', '#', '$', '[' and ']' are refused before
        // any request is made.
        activity.findViewById(R.id.rb_submit_id).performClick();
        search(activity, "ab.cd");
        assertEquals("Profile must not contain '.', '#', '$', '[', or ']'", toast());
        // No dialog is left showing after the refused id.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // "nobody1" passes the character check but matches no profile, so the toast reports it and
        // no screen is started.
        search(activity, "nobody1");
        assertEquals("Entered profile id not found.", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkedUsersAreAllInvitedAndLeaveLaterSearches() throws Exception {
        register("Benjamin", installToken);
        register("Bennett", installToken);
        String ann = signedIn();
        InviteContactActivity activity = Robolectric.buildActivity(InviteContactActivity.class,
                new Intent(ctx, InviteContactActivity.class).putExtra("multiple", true)).setup().get();
        search(activity, "ben");
        // "ben" matches both Benjamin and Bennett, one row each.
        assertEquals(2, activity.getItems().size());
        activity.getListView().setItemChecked(0, true);
        activity.getListView().setItemChecked(1, true);
        // The invite-selected action sits in the action bar, so it is looked up from the decor
        // view rather than the activity's content.
        activity.getWindow().getDecorView().findViewById(R.id.action_contacts_selected).performClick();
        assertEquals("Friend requests sent.", toast());
        // the invite closes the selection
        assertEquals(0, activity.getListView().getCheckedItemCount());
        // Both users were registered with installToken, so both invites arrive here as pushes
        // naming Annie.
        assertTrue(Phone.waitFor(() -> invitesPushedFrom(ann) == 2));
        search(activity, "ben");
        // Users already invited no longer come back from a search, so the same query now finds
        // nobody.
        assertEquals("No contacts found.", toast());
    }
}
