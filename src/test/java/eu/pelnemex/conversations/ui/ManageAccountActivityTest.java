package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;

/** The accounts screen from the chats screen's menu, on the prosody of .ci/prosody-start. */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountActivityTest {

    /** A new account on prosody, as the backend makes one at sign-in: its local part. */
    static String register() throws Exception {
        String user = "aw" + (100000 + new SecureRandom().nextInt(900000000));
        Process p = new ProcessBuilder("prosodyctl", "--config", new File(".ci/prosody.cfg.lua").getAbsolutePath(),
                "register", user, "localhost", "pw").inheritIO().start();
        assertEquals(0, p.waitFor());
        return user;
    }

    /** The app after sign-in as the user: the settings sign-in writes, and its service. */
    static XmppConnectionService signIn(String user) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("USER_ID", user.substring(2))
                .putString("XMPP_PWD", "pw").putString("XMPP_SERVER", "localhost").commit();
        return Phone.service();
    }

    /** Long-presses the row and picks the context menu item with the title. */
    private static void contextItem(ManageAccountActivity screen, int row, String title) {
        ListView list = screen.findViewById(R.id.account_list);
        list.showContextMenuForChild(list.getChildAt(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    /** Phone.waitFor with the main looper's clock running, so posted refreshes and layouts happen. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        return Phone.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static boolean shows(ManageAccountActivity screen, String text) {
        return Phone.screen(screen).contains(text);
    }

    @Test
    public void listDisableEnableAddAndDeleteAccounts() throws Exception {
        String user = register(), other = register();
        XmppConnectionService service = signIn(user);
        try {
            ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class).setup().get();
            shadowOf(chats).clickMenuItem(R.id.action_account);
            ActivityController<ManageAccountActivity> controller = Robolectric.buildActivity(ManageAccountActivity.class,
                    shadowOf(chats).getNextStartedActivity()).setup();
            ManageAccountActivity screen = controller.get();
            assertTrue(until(() -> shows(screen, "account_jid: " + user + "@localhost\naccount_status: Online")));

            contextItem(screen, 0, "Disable");
            assertTrue(until(() -> shows(screen, "account_status: Disabled")));
            assertFalse(service.databaseBackend.getAccounts().get(0).isOptionSet(1));
            RoboMenu menu = new RoboMenu(screen);
            screen.onCreateOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.action_enable_all).isVisible());
            assertFalse(menu.findItem(R.id.action_disable_all).isVisible());
            shadowOf(screen).clickMenuItem(R.id.action_enable_all);
            assertTrue(until(() -> shows(screen, "account_status: Online")));

            shadowOf(screen).clickMenuItem(R.id.action_add_account);
            controller.pause().stop();
            EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            ((android.widget.EditText) edit.findViewById(R.id.account_jid)).setText(other + "@localhost");
            ((android.widget.EditText) edit.findViewById(R.id.account_password)).setText("pw");
            edit.findViewById(R.id.save_account).performClick();
            assertTrue(edit.isFinishing());
            controller.restart().resume();
            assertTrue(until(() -> shows(screen, "account_jid: " + other + "@localhost\naccount_status: Online")));

            contextItem(screen, 1, "Delete");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(until(() -> !shows(screen, other)));
            assertEquals(1, service.databaseBackend.getAccounts().size());
            assertTrue(shows(screen, user + "@localhost"));
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void publishProfilePictureUploadsThePickedImage() throws Exception {
        // The screen's context menu hides "Publish avatar" (first commit); its handler opens the publish screen
        backend.SocialHubServer backend = Phone.startBackend();
        XmppConnectionService service = signIn(register());
        try {
            String uid = com.google.firebase.auth.FirebaseAuth.getInstance().signInAnonymously().getResult().getUser().getUid();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("APP_PREFIX", "aw")
                    .putString("LIVE_TALK_USER_ID", uid).remove("DEFAULT_PICTURE").commit();
            org.bradarex.apprtc.CallService.getDefaultInstance().setFirebaseToken(null, 0, null, RuntimeEnvironment.getApplication());
            org.bradarex.apprtc.CallService.getDefaultInstance().loadPrefixDetails(RuntimeEnvironment.getApplication(), null);
            ManageAccountActivity screen = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
            assertTrue(until(() -> shows(screen, "account_status: Online")));
            ListView list = screen.findViewById(R.id.account_list);
            list.showContextMenuForChild(list.getChildAt(0));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mgmt_account_publish_avatar));
            PublishProfilePictureActivity publish = Robolectric.buildActivity(PublishProfilePictureActivity.class,
                    shadowOf(screen).getNextStartedActivity()).setup().get();
            assertTrue(until(() -> publish.findViewById(R.id.publish_choose).isEnabled()));
            publish.findViewById(R.id.publish_choose).performClick();
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
            java.nio.file.Files.copy(new File("src/main/res/drawable/default_avatar.png").toPath(), picture.toPath());
            shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                    new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
            assertTrue(until(publish::isFinishing));
            assertEquals("Profile picture published", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertTrue(service.getPreferences().getString("DEFAULT_PICTURE", "").contains("alt=media"));
        } finally {
            service.onDestroy();
            Phone.stopBackend(backend);
        }
    }
}
