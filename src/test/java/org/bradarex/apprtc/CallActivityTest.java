/*
 * Runs whole call screens against a local signalling server, each built from the intent that
 * CallService.start fires. In one test, two screens reach each other, count the call time and both
 * end when one side hangs up. Another reports the remote user from the end screen to the backend
 * replacement, and a third checks that a call ends when signalling is down. setUp and tearDown
 * start and stop the signalling server around each test.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.SocialHubServer;
import host.Phone;
import signalling.SignallingServer;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private SignallingServer signalling;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        signalling = SignallingServer.start();
    }

    @After
    public void tearDown() throws Exception {
        signalling.stop();
    }

    /** The call screen CallService.start opens for this side of a call with the remote. */
    private CallActivity open(String me, String remote, String remoteName, String remotePlace, boolean initiator) {
        // Only the ids, remote name, place and initiator flag vary between the two sides; the
        // callback's results are ignored, as the test reads the started intent instead.
        CallService.getDefaultInstance().start(remote, false, app, me, false, false, false, false, false, remoteName, remotePlace,
                "default_avatar", null, null, signalling.url(), "stun:stun.example:3478", initiator, "aw", false,
                new CallService.Callback() {
                    public void onError(Exception e) {
                    }

                    public void onSuccess() {
                    }
                });
        // Under Robolectric a started intent is only recorded, so it is taken from the
        // application's shadow and the activity is built from it by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void bothScreensConnectShowTheTimeAndEndOnOneHangUp() throws Exception {
        CallActivity a = open("1001", "2002", "Ben", "Oslo", true);
        CallActivity b = open("2002", "1001", "Ann", "Paris", false);
        // Both sides must have started before the clock is read; the pattern then waits for 00:02
        // to 00:09 on the caller's screen.
        assertTrue(Phone.waitFor(() -> a.callStarted && b.callStarted));
        assertEquals("Ben", text(a, R.id.contact_name_call));
        assertEquals("Oslo", text(a, R.id.contact_location_call));
        assertEquals("Ann", text(b, R.id.contact_name_call));
        assertTrue(Phone.waitFor(() -> text(a, R.id.call_time).matches("00:0[2-9]")));

        // The side that hangs up finishes at once; the other side is waited for, since its end
        // comes later.
        a.findViewById(R.id.button_call_disconnect).performClick();
        assertTrue(a.isFinishing());
        Intent endA = shadowOf(a).getNextStartedActivity();
        assertTrue(Phone.waitFor(b::isFinishing));
        Intent endB = shadowOf(b).getNextStartedActivity();
        assertEquals("Ben", endA.getStringExtra("remoteName"));
        assertEquals("Ann", endB.getStringExtra("remoteName"));
        // The remote side's duration must be at least the two seconds already seen on the clock.
        assertTrue(Integer.parseInt(endB.getStringExtra("time")) >= 2);
        CallEndAlert end = Robolectric.buildActivity(CallEndAlert.class, endA).setup().get();
        // The end screen joins the remote's place and the duration from the intent into one text,
        // for example "Oslo\nDuration: 3 seconds".
        assertEquals("Oslo\nDuration: " + endA.getStringExtra("time") + " seconds", text(end, R.id.Z));
    }

    @Test
    public void reportAtTheEndOfACallReachesTheBackend() throws Exception {
        // The backend user is prepared first: an anonymous Firebase sign-in, the token handed to
        // CallService, the preferences the backend calls read, and the prefix details. Their
        // arrival in PREFIX_DETAILS shows that the load has finished.
        SocialHubServer backend = Phone.startBackend();
        try {
            FirebaseAuth.getInstance().signOut();
            String uid = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser().getUid();
            CallService.getDefaultInstance().setFirebaseToken(null, 0, null, app);
            SharedPreferences prefs = Global.getSharedPreference(app).preferences;
            prefs.edit().putString("APP_PREFIX", "aw").putString("GCM_ID", "t").putString("LIVE_TALK_USER_ID", uid).commit();
            CallService.getDefaultInstance().loadPrefixDetails(app, null);
            assertTrue(Phone.waitFor(() -> prefs.getString("PREFIX_DETAILS", null) != null));

            CallActivity a = open("1001", "2002", "Ben", "Oslo", true);
            a.findViewById(R.id.button_call_disconnect).performClick();
            ActivityController<CallEndAlert> end = Robolectric.buildActivity(CallEndAlert.class, shadowOf(a).getNextStartedActivity()).setup();
            // Opens the report flow. Two choice dialogs in a row each get their first item, after
            // which reportedUser holds "aw" plus the remote id, followed by ",1".
            end.get().findViewById(R.id.H).performClick();
            pick(0);
            pick(0);
            assertEquals("aw2002,1", Global.reportedUser);
            // Confirming finishes the end screen. reportedUser must be cleared once the screen is
            // destroyed, and the report must then reach the backend.
            end.get().findViewById(R.id.n).performClick();
            assertTrue(end.get().isFinishing());
            end.pause().stop().destroy();
            assertNull(Global.reportedUser);
            assertTrue(Phone.waitFor(() -> backend.reported().contains("aw2002")));
        } finally {
            Phone.stopBackend(backend);
        }
    }

    @Test
    public void aCallWhoseSignallingCannotBeReachedEnds() throws Exception {
        // Stopping the server before the call opens makes signalling unreachable; the screen must
        // end itself and still pass the remote name on.
        signalling.stop();
        CallActivity a = open("1001", "2002", "Ben", "Oslo", true);
        assertTrue(Phone.waitFor(a::isFinishing));
        assertEquals("Ben", shadowOf(a).getNextStartedActivity().getStringExtra("remoteName"));
    }

    /** Ticks the item of the open choice dialog and confirms it. */
    public static void pick(int item) {
        // Takes the latest dialog shown, clicks the item by position and then the positive button.
        // Idling afterwards lets any dialog it opens appear before the next pick.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
