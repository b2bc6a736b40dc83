/*
 * Drives the launcher's sign-in flows and the settings screen under Robolectric against a backend
 * started for each test. setUp starts the backend, boots the app and opens LoginActivity from the
 * launch intent. Each step clicks a view or dialog button and then runs the main looper's queued
 * work. opensChatsOnline waits for the login screen to finish, builds the ConversationActivity it
 * started, and waits until the first account is online. The settings tests first sign up through
 * Phone, then open SettingsActivity from the chats menu and click preference rows by key, feeding
 * results and started services back by hand.
 */
package com.nortavo.videocalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.SocialHubServer;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.MyProfileDetailsActivity;
import eu.pelnemex.conversations.ui.SettingsActivity;
import host.Phone;
import xmpp.Account;

/**
 * Sign-in from the launcher, and the settings that the chats screen's menu opens, against the
 * backend replacement and the prosody of .ci/prosody-start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Started in setUp and stopped in tearDown for every test.
     */
    private SocialHubServer server;
    /**
     * Set only once opensChatsOnline runs, so it stays null in tests that never reach the chats
     * screen.
     */
    private XmppConnectionService service;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = Phone.startBackend();
        Phone.boot(app);
        // The package manager's launch intent resolves the app's launcher activity; setup takes it
        // through create, start and resume.
        login = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @After
    public void tearDown() {
        // Tests that never reached the chats screen have no service to destroy.
        if (service != null) service.onDestroy();
        Phone.stopBackend(server);
    }

    private static void idle() {
        // Runs every task already queued on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog on top; the dialog hands the click on through the main looper. */
    private static void click(int button) {
        // Throws if no alert dialog has been shown yet, since getLatestAlertDialog then gives
        // null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Clicks the button inside the launcher's layout, then agrees to the user agreement. */
    private void choose(int layout) {
        ((ViewGroup) login.findViewById(layout)).getChildAt(0).performClick();
        // The click opens the user agreement dialog, which the positive button accepts.
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** Fills the guest's Basic-Info dialog (male) and presses OK. */
    private static void basicInfo(String name) {
        // The Basic-Info dialog is the one shown by accepting the agreement.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) info.findViewById(R.id.radioMale)).setChecked(true);
        ((EditText) info.findViewById(R.id.editUserName)).setText(name);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** The screen sign-in opens; its XMPP service then signs in to prosody as the account the backend made. */
    private ConversationActivity opensChatsOnline() throws Exception {
        // registration, then the screen change 300 ms later
        Phone.waitFor(() -> {
            // Each poll moves the clock 100 ms ahead, so the delayed screen change can fire while
            // waitFor keeps checking whether the login screen is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return login.isFinishing();
        });
        // Consumes the started-activity record, so later checks of the next started activity see
        // only newer starts.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        service = Phone.service();
        ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class, next).setup().get();
        // The sign-in created exactly this account, so it is the first in the list.
        Account account = service.getAccounts().get(0);
        Phone.waitFor(() -> account.getStatus() == Account.State.ONLINE);
        assertEquals(Account.State.ONLINE, account.getStatus());
        // The JID is "aw", the USER_ID pref and "@localhost"; for USER_ID 42 it is aw42@localhost.
        assertEquals("aw" + prefs.getString("USER_ID", null) + "@localhost", account.getJid().toString());
        return chats;
    }

    @Test
    public void guestWithAGoodNameAndGenderIsRegisteredAndSignedIn() throws Exception {
        choose(R.id.signupLayout);
        // Kept so the test can check the dialog stays open after the empty name is rejected.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        basicInfo("");
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isShowing());

        basicInfo("Martin");
        opensChatsOnline();
        assertEquals("Martin", prefs.getString("USER_NAME", null));
        assertEquals("anonymous", prefs.getString("IDENTITY_PROVIDER", null));
        // the country that the backend tells for the user (the backend replacement: this machine's)
        assertTrue(Phone.waitFor(() -> Locale.getDefault().getCountry().equals(prefs.getString("COUNTRY_CODE", null))));
    }

    @Test
    public void facebookTestAccountIsRegisteredAndSignedIn() throws Exception {
        // With these keys present, the Facebook sign-in completes with this id and name, as the
        // asserts at the end check.
        prefs.edit().putString("facebook_test_id", "1234567890").putString("facebook_test_name", "Nora Lind")
                .putString("facebook_test_gender", "female").commit();
        choose(R.id.loginlayout);
        // A second dialog follows the agreement, and its positive button continues the Facebook
        // sign-in.
        click(AlertDialog.BUTTON_POSITIVE);
        opensChatsOnline();
        assertEquals("1234567890", prefs.getString("USER_FB_ID", null));
        // Only the first word of the Facebook name is stored, so "Nora Lind" becomes "Nora".
        assertEquals("Nora", prefs.getString("USER_NAME", null));
    }

    @Test
    public void cancelledFacebookLoginStaysOnTheLauncher() throws Exception {
        // Without the facebook_test keys the Facebook login does not complete: both layouts become
        // visible again and no screen is started.
        choose(R.id.loginlayout);
        click(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor(() -> login.findViewById(R.id.loginlayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupLayout).getVisibility());
        assertTrue(!login.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void facebookLoginThatCannotRegisterLeavesNoDialogOverTheLauncher() throws Exception {
        // Runs the tasks queued while the launcher started before the prefs are edited below.
        idle();
        // no push token stored: registration cannot start
        prefs.edit().putString("facebook_test_id", "1234567890").putString("facebook_test_name", "Nora Lind")
                .remove("GCM_ID").commit();
        choose(R.id.loginlayout);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(() -> "Failed to register! Try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginlayout).getVisibility());
        // Every dialog shown during the failed attempt must have been dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    // Settings, opened from the chats screen's menu

    private ConversationActivity chats;
    /**
     * Kept so the result of the settings screen can be delivered back to the chats screen by hand.
     */
    private ShadowActivity.IntentForResult settingsRequest;

    private SettingsActivity settings() throws Exception {
        // Signs up a guest named Martin through Phone, and the returned launcher is what
        // opensChatsOnline then watches.
        login = Phone.signUp("Martin");
        chats = opensChatsOnline();
        shadowOf(chats).clickMenuItem(R.id.action_settings);
        settingsRequest = shadowOf(chats).getNextStartedActivityForResult();
        // Clears the remaining started-activity records, so later getNextStartedActivity calls see
        // only what the settings screen starts.
        shadowOf(app).clearNextStartedActivities();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsRequest.intent).setup().get();
        idle();
        return settings;
    }

    /** Clicks the entry with the key in the settings list; false when the list has none. */
    public static boolean click(SettingsActivity settings, String key) {
        // The settings show a PreferenceFragment in the content frame; its list is searched row by
        // row for the key, and a preference that is not listed makes the method return false.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // Clicks the row at position i with id i and no row view, then runs the work it
                // queues.
                list.performItemClick(null, i, i);
                idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void logoutEndsTheChatsScreenAndItsXmppSession() throws Exception {
        SettingsActivity settings = settings();
        // The has_been_quit entry is the logout, confirmed by the positive button.
        click(settings, "has_been_quit");
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        // Clears started services first, so the next started service is the one the logout result
        // produces.
        shadowOf(app).clearStartedServices();
        // Robolectric does not deliver the settings result, so it is passed to the chats screen
        // with the result code the settings screen set.
        shadowOf(chats).receiveResult(settingsRequest.intent, shadowOf(settings).getResultCode(), null);
        assertTrue(chats.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // the system hands the stop request to the running service
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(XmppConnectionService.class.getName(), stop.getComponent().getClassName());
        // The stop intent is handed to the live service by hand, with flags 0 and start id 1.
        service.onStartCommand(stop, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(prefs.getBoolean("has_been_quit", false));
    }

    @Test
    public void userIdCopiesAndOwnProfileOpens() throws Exception {
        SettingsActivity settings = settings();
        // no privacy options to offer where the consent platform does not require them
        assertFalse(click(settings, "show_gdpr_consent"));
        String userId = prefs.getString("USER_ID", null);
        click(settings, "account_user_id");
        // The dialog shows "User ID : " followed by the stored USER_ID; its neutral button copies
        // the id to the clipboard.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("User ID : " + userId));
        click(AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(userId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(settings, "myprofile_details");
        Intent open = shadowOf(settings).getNextStartedActivity();
        // The ownProfile extra makes the profile screen show the signed-in user's name and hide
        // the add-friend button.
        assertTrue(open.getBooleanExtra("ownProfile", false));
        MyProfileDetailsActivity profile = Robolectric.buildActivity(MyProfileDetailsActivity.class, open).setup().get();
        idle();
        assertEquals(CallService.getDefaultInstance().getUserName(app),
                ((TextView) profile.findViewById(eu.pelnemex.conversations.R.id.profile_name)).getText().toString());
        assertEquals(View.GONE, profile.findViewById(eu.pelnemex.conversations.R.id.profile_add_friend).getVisibility());
    }

    @Test
    public void guestsChatLoginKeepsTheUserAtTheBackendUnderTheFacebookSignIn() throws Exception {
        // Benjamin is registered first so that the name search and the call below have someone to
        // reach.
        String ben = Phone.register("Benjamin", "elsewhere");
        SettingsActivity settings = settings();
        prefs.edit().putString("facebook_test_id", "1234567890").putString("facebook_test_name", "Nora Lind").commit();
        click(settings, "show_enable_chat_livetalk");
        // Taken before the chat login so the test can show it gets a new value afterwards.
        String uid = prefs.getString("LIVE_TALK_USER_ID", null);
        login = Robolectric.buildActivity(LoginActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Confirms the dialog shown by the launcher that the chat entry opened.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(() -> login.isFinishing()));
        assertNotEquals(uid, prefs.getString("LIVE_TALK_USER_ID", null));
        // the user's name search and a call, under the new Firebase id
        CallService cs = CallService.getDefaultInstance();
        assertNull(Phone.call(c -> cs.searchUsersInDocument("benj", prefs.getString("COUNTRY_CODE", null), app, false, c)));
        // The prefix "benj" in the user's country matches exactly one user, and the search stores
        // the matches in CallActivity.searchUsersObj.
        assertEquals(1, ((List<?>) CallActivity.searchUsersObj).size());
        assertNull(Phone.call(c -> cs.initiateCall(ben, false, app, "aw", false, c)));
    }

    @Test
    public void dataDeletionNeedsTheUserIdThenReachesTheBackendAndEndsTheSession() throws Exception {
        SettingsActivity settings = settings();
        click(settings, "account_delete_request");
        // Pressing the neutral button with no user id typed is rejected with a toast.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Enter correct User Id to proceed", ShadowToast.getTextOfLatestToast());

        click(settings, "account_delete_request");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(prefs.getString("USER_ID", null));
        click(AlertDialog.BUTTON_NEUTRAL);
        // Waits for any toast starting "Delete user requested", then asserts it is the success
        // message.
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Delete user requested"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Delete user requested successfully"));
        assertNull(prefs.getString("LIVE_TALK_USER_ID", null));
        // Advancing the clock by one second lets the delayed finish of the settings screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(settings.isFinishing());
    }
}
