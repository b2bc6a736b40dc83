package com.nortavo.videocalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.SocialHubServer;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import host.Phone;
import xmpp.Account;

/** Sign-in from the launcher, against the backend replacement and the prosody of .ci/prosody-start. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SocialHubServer server;
    private XmppConnectionService service;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = Phone.startBackend();
        Phone.boot(app);
        login = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
        Phone.stopBackend(server);
    }

    /** Clicks the button inside the launcher's layout, then agrees to the user agreement. */
    private void choose(int layout) {
        ((ViewGroup) login.findViewById(layout)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        positive();
    }

    /** Clicks the positive button of the dialog on top; the dialog hands the click on through the main looper. */
    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen sign-in opens; its XMPP service then signs in to prosody as the account the backend made. */
    private void opensChatsOnline() throws Exception {
        // registration, then the screen change 300 ms later
        Phone.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return login.isFinishing();
        });
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        service = Phone.service();
        Robolectric.buildActivity(ConversationActivity.class, next).setup();
        Account account = service.getAccounts().get(0);
        Phone.waitFor(() -> account.getStatus() == Account.State.ONLINE);
        assertEquals(Account.State.ONLINE, account.getStatus());
        assertEquals("aw" + prefs.getString("USER_ID", null) + "@localhost", account.getJid().toString());
    }

    @Test
    public void guestWithAGoodNameAndGenderIsRegisteredAndSignedIn() throws Exception {
        choose(R.id.signupLayout);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) info.findViewById(R.id.radioMale)).setChecked(true);
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isShowing());

        ((EditText) info.findViewById(R.id.editUserName)).setText("Martin");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        opensChatsOnline();
        assertEquals("Martin", prefs.getString("USER_NAME", null));
        assertEquals("anonymous", prefs.getString("IDENTITY_PROVIDER", null));
    }

    @Test
    public void facebookTestAccountIsRegisteredAndSignedIn() throws Exception {
        prefs.edit().putString("facebook_test_id", "1234567890").putString("facebook_test_name", "Nora Lind")
                .putString("facebook_test_gender", "female").commit();
        choose(R.id.loginlayout);
        positive();
        opensChatsOnline();
        assertEquals("1234567890", prefs.getString("USER_FB_ID", null));
        assertEquals("Nora", prefs.getString("USER_NAME", null));
    }

    @Test
    public void cancelledFacebookLoginStaysOnTheLauncher() throws Exception {
        choose(R.id.loginlayout);
        positive();
        Phone.waitFor(() -> login.findViewById(R.id.loginlayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupLayout).getVisibility());
        assertTrue(!login.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
    }
}
