/*
 * Tests the accounts screen against a local prosody, and profile-picture publishing against the
 * started backend as well. Static helpers register accounts with prosodyctl and write the
 * preferences that sign-in writes before starting the service. Others pick a context-menu item by
 * its title and poll with the main looper's clock advancing. The first test disables an account,
 * re-enables all accounts, adds a second account through the edit screen and deletes it. The
 * second grants the camera permission, takes and publishes two pictures through the camera screen,
 * and checks which picture the backend keeps as the default and lists under newf. Each test
 * destroys its service in a finally block.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.bradarex.apprtc.CallService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.Custom_CameraActivity;
import eu.pelnemex.conversations.ui.threebytes.Custom_CameraActivityTest;
import host.Phone;

/** The accounts screen from the chats screen's menu, on the prosody of .ci/prosody-start. */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountActivityTest {

    /** A new account on prosody, as the backend makes one at sign-in: its local part. */
    static String register() throws Exception {
        // The local part is "aw" plus a number from 100000 to 900099999, so repeated runs rarely
        // collide on prosody; nextInt returning 5 gives aw100005.
        String user = "aw" + (100000 + new SecureRandom().nextInt(900000000));
        // Runs prosodyctl with the repository's config to create the user on localhost with
        // password "pw"; inheritIO sends its output to the test log.
        Process p = new ProcessBuilder("prosodyctl", "--config", new File(".ci/prosody.cfg.lua").getAbsolutePath(),
                "register", user, "localhost", "pw").inheritIO().start();
        // An exit status other than 0 fails the test here, before any user is returned.
        assertEquals(0, p.waitFor());
        return user;
    }

    /** The app after sign-in as the user: the settings sign-in writes, and its service. */
    static XmppConnectionService signIn(String user) {
        // USER_ID is stored without the "aw" prefix (aw123 is stored as 123), since JIDs are built
        // by adding it back, as the invite tests do.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("USER_ID", user.substring(2))
                .putString("XMPP_PWD", "pw").putString("XMPP_SERVER", "localhost").commit();
        return Phone.service();
    }

    /** Long-presses the row and picks the context menu item with the title. */
    private static void contextItem(ManageAccountActivity screen, int row, String title) {
        ListView list = screen.findViewById(R.id.account_list);
        // The row's context menu is shown by Robolectric as an alert dialog whose list items are
        // the menu titles.
        list.showContextMenuForChild(list.getChildAt(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the first item whose title matches; if none matches, the AssertionError below
        // names the missing title.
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
            // Each poll first advances the main looper by 100 ms, so posted refreshes run; a plain
            // wait would leave them queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static boolean shows(ManageAccountActivity screen, String text) {
        // Phone.screen renders the views as text lines such as "account_status: Online", and the
        // check is a substring match on that text.
        return Phone.screen(screen).contains(text);
    }

    @Test
    public void listDisableEnableAddAndDeleteAccounts() throws Exception {
        String user = register(), other = register();
        XmppConnectionService service = signIn(user);
        try {
            ConversationActivity chats = Robolectric.buildActivity(ConversationActivity.class).setup().get();
            // The accounts screen is built from the intent that the chats menu started, so the
            // test covers that menu entry too.
            shadowOf(chats).clickMenuItem(R.id.action_account);
            ActivityController<ManageAccountActivity> controller = Robolectric.buildActivity(ManageAccountActivity.class,
                    shadowOf(chats).getNextStartedActivity()).setup();
            ManageAccountActivity screen = controller.get();
            assertTrue(until(() -> shows(screen, "account_jid: " + user + "@localhost\naccount_status: Online")));

            contextItem(screen, 0, "Disable");
            assertTrue(until(() -> shows(screen, "account_status: Disabled")));
            // The stored account no longer has option 1 set after Disable.
            assertFalse(service.databaseBackend.getAccounts().get(0).isOptionSet(1));
            RoboMenu menu = new RoboMenu(screen);
            screen.onCreateOptionsMenu(menu);
            // With the only account disabled, the menu offers enable-all and hides disable-all.
            assertTrue(menu.findItem(R.id.action_enable_all).isVisible());
            assertFalse(menu.findItem(R.id.action_disable_all).isVisible());
            shadowOf(screen).clickMenuItem(R.id.action_enable_all);
            assertTrue(until(() -> shows(screen, "account_status: Online")));

            shadowOf(screen).clickMenuItem(R.id.action_add_account);
            // The accounts screen is paused and stopped while the edit screen runs. It is
            // restarted and resumed afterwards, so that it lists the new account.
            controller.pause().stop();
            EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            ((android.widget.EditText) edit.findViewById(R.id.account_jid)).setText(other + "@localhost");
            ((android.widget.EditText) edit.findViewById(R.id.account_password)).setText("pw");
            edit.findViewById(R.id.save_account).performClick();
            // Saving a JID and password finishes the edit screen.
            assertTrue(edit.isFinishing());
            controller.restart().resume();
            assertTrue(until(() -> shows(screen, "account_jid: " + other + "@localhost\naccount_status: Online")));

            // Row 1 is the added account; deleting it needs the confirmation dialog's positive
            // button.
            contextItem(screen, 1, "Delete");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(until(() -> !shows(screen, other)));
            // Only the signed-in account is left stored, and it is still on screen.
            assertEquals(1, service.databaseBackend.getAccounts().size());
            assertTrue(shows(screen, user + "@localhost"));
        } finally {
            service.onDestroy();
        }
    }

    /** Native graphics: the legacy ones keep no pixels of the rotated photo that the camera screen checks for a face. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void publishProfilePictureTakesItWithTheCameraAndTheBackendKeepsIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        backend.SocialHubServer backend = Phone.startBackend();
        // Martin registers through the backend with push token "t", and Phone.service then starts
        // the service for him.
        Phone.register("Martin", "t");
        XmppConnectionService service = Phone.service();
        try {
            ManageAccountActivity screen = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
            assertTrue(until(() -> shows(screen, "account_status: Online")));
            // the camera permission first, then the camera screen
            PublishProfilePictureActivity publish = choose(screen);
            // The first thing choose starts is the permission request, and CAMERA is the only
            // permission it names.
            String[] asked = shadowOf(publish).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
            shadowOf(app).grantPermissions(asked);
            // The grant is reported by calling the result handler directly with request code 8955,
            // after which the camera screen is started.
            publish.onRequestPermissionsResult(8955, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            takeAndPublish(publish);
            // a guest has no default picture at sign-in: the first published one becomes it
            String first = service.getPreferences().getString("DEFAULT_PICTURE", "");
            // The first published picture becomes the default, stored as a value containing
            // "alt=media".
            assertTrue(first.contains("alt=media"));
            takeAndPublish(choose(screen));

            // the backend gives the picture it keeps, the first (as its download URL), at the user's next registration, and lists it as his
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("REGID_SEND_TO_SERVER", false).commit();
            // Phone.call passes registerForChat a callback and returns what it reports; the test
            // expects null from it.
            assertNull(Phone.call(c -> CallService.getDefaultInstance().registerForChat("42", "Martin", "Oslo", null, "project", 1, app, c)));
            String kept = service.getPreferences().getString("DEFAULT_PICTURE", "");
            // The kept default ends with "%2F" followed by the first picture's value, so the
            // second publish did not replace it; kept is the failure message.
            assertTrue(kept, kept.endsWith("%2F" + first));
            String[] listed = {null};
            // Reads newf once and takes the url of the first child.
            FirebaseDatabase.getInstance(System.getProperty("socialhub.firebase")).getReference("newf").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot users) {
                    listed[0] = users.getChildren().iterator().next().child("url").getValue(String.class);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
            // Idling the main looper lets the single-value listener run before the comparison; if
            // onCancelled runs instead, listed[0] stays null and the assertion fails.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(kept, listed[0]);
        } finally {
            service.onDestroy();
            Phone.stopBackend(backend);
        }
    }

    /** "Publish avatar" from the account's context menu, then the publish screen's choose button. */
    private static PublishProfilePictureActivity choose(ManageAccountActivity screen) throws Exception {
        // The screen's context menu hides "Publish avatar"; its handler opens the publish screen
        ListView list = screen.findViewById(R.id.account_list);
        // The context menu is shown and then dismissed, and the hidden item is passed straight to
        // onContextItemSelected.
        list.showContextMenuForChild(list.getChildAt(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mgmt_account_publish_avatar));
        PublishProfilePictureActivity publish = Robolectric.buildActivity(PublishProfilePictureActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Waits until the choose button is enabled before clicking it.
        assertTrue(until(() -> publish.findViewById(R.id.publish_choose).isEnabled()));
        publish.findViewById(R.id.publish_choose).performClick();
        return publish;
    }

    /** The camera screen takes the picture into the profile picture file; the publish screen sends it. */
    private static void takeAndPublish(PublishProfilePictureActivity publish) throws Exception {
        // The publish screen starts the camera for a result, and the intent's "uri" extra names
        // the file the picture is written to.
        ShadowActivity.IntentForResult take = shadowOf(publish).getNextStartedActivityForResult();
        Custom_CameraActivity camera = Robolectric.buildActivity(Custom_CameraActivity.class, take.intent).setup().get();
        Custom_CameraActivityTest.capture(camera);
        assertTrue(new File(take.intent.getStringExtra("uri")).length() > 0);
        // The camera's result code is handed back to the publish screen, which then sends the
        // picture, finishes and shows the toast.
        shadowOf(publish).receiveResult(take.intent, shadowOf(camera).getResultCode(), null);
        assertTrue(until(publish::isFinishing));
        assertEquals("Profile picture published", ShadowToast.getTextOfLatestToast());
    }
}
