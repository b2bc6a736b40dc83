/*
 * Tests the timer tasks and callbacks that CallActivity hands to helper classes, on a call screen
 * opened against a local signalling server. setUp waits until the activity holds its one ICE
 * server. It then swaps in a RecordingClient, so each request made of the peer connection lands in
 * calls as a string, and builds a new PingHelper over it. Each test runs a task or callback by
 * hand, idles the main looper so posted UI updates apply, and then checks the activity's fields,
 * its views and the recorded calls.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import signalling.SignallingServer;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTasksTest {
    private CallActivity activity;
    private SignallingServer signalling;
    /**
     * Filled by the inner RecordingClient in the order requests are made, and compared whole by
     * the asserts.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records what the call asks of its peer connection (the real one needs WebRTC's native library). */
    class RecordingClient extends PeerConnectionClient {
        RecordingClient(Context context) {
            super(context);
        }

        @Override
        void createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, VideoCapturer capturer,
                                  PeerConnectionParameters params, PeerConnectionEvents events) {
            // Records the ICE server count and the capturer; the closing-call test expects this
            // entry never to appear.
            calls.add("create " + iceServers.size() + " " + capturer);
        }

        @Override
        void createOffer() {
            calls.add("offer");
        }

        @Override
        void sendText(String text) {
            // Only this override records free text, so a ping shows up in calls as the plain
            // string "ping".
            calls.add(text);
        }

        @Override
        void close() {
            calls.add("close");
        }
    }

    @Before
    public void setUp() throws Exception {
        signalling = SignallingServer.start();
        // OTHER_CONFIG "vv" and REMOTE_CLIENT_ID "7" come back joined as "vv7" in the end-of-call
        // intent, and the livetalk flag is passed through too.
        Intent intent = new Intent().putExtra("com.tinybyte.tartc.USER_NAME", "Ann").putExtra("com.tinybyte.tartc.CLIENT_ID", "1")
                .putExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID", "7").putExtra("org.bradarex.apprtc.OTHER_CONFIG", "vv")
                .putExtra("com.tinybyte.tartc.livetalk", true).putExtra("org.bradarex.apprtc.WS_URL", signalling.url())
                .putExtra("org.bradarex.apprtc.ICE_SERVERS", "stun:stun.example:3478");
        activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // The call waits for the other side once its peer connection exists.
        assertTrue(host.Phone.waitFor(() -> activity.iceServers.size() == 1));
        // The client is swapped only after the wait. PingHelper is rebuilt over the recording
        // client so its pings are recorded as well.
        activity.peerConnectionClient = new RecordingClient(activity);
        activity.pingHelper = new PingHelper(activity.peerConnectionClient);
    }

    @After
    public void tearDown() throws Exception {
        signalling.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callTimeTaskShowsTimePingsAndOverlayOnce() {
        CallTimeTask task = new CallTimeTask(activity);
        TextView time = activity.findViewById(R.id.call_time);
        // Before callStarted, a tick only counts the second: the time view stays empty and nothing
        // is sent.
        task.run();
        idle();
        assertEquals(1, activity.callTimeSeconds);
        assertEquals("", time.getText().toString());

        activity.callStarted = true;
        // From 69 the tick makes 70 seconds, shown as "01:10", and sends one ping.
        activity.callTimeSeconds = 69;
        task.run();
        idle();
        assertEquals("01:10", time.getText().toString());
        assertEquals(Arrays.asList("ping"), calls);
        assertEquals(View.GONE, activity.overlayView.getVisibility());

        // With local video on, the overlay is shown on the next tick. Once hidden by hand, a
        // further tick leaves it hidden and no second ping is sent.
        activity.localVideoOn = true;
        task.run();
        idle();
        assertEquals(View.VISIBLE, activity.overlayView.getVisibility());
        activity.overlayView.setVisibility(View.GONE);
        task.run();
        idle();
        assertEquals(View.GONE, activity.overlayView.getVisibility());
        assertEquals(Arrays.asList("ping"), calls);
    }

    @Test
    public void disconnectTimerEndsCallUnlessMediaPlays() {
        // With media playing, the disconnect timer leaves the call open. Without it, the timer
        // closes the peer connection and opens CallEndAlert with the elapsed 42 seconds, the
        // remote name, the joined remote id and the livetalk flag.
        activity.callTimeSeconds = 42;
        activity.mediaPlaying = true;
        new DisconnectTimerTask(activity).run();
        idle();
        assertFalse(activity.isFinishing());

        activity.mediaPlaying = false;
        new DisconnectTimerTask(activity).run();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("close"), calls);
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallEndAlert.class.getName(), end.getComponent().getClassName());
        assertEquals("42", end.getStringExtra("time"));
        assertEquals("Ann", end.getStringExtra("remoteName"));
        assertEquals("vv7", end.getStringExtra("remoteClientId"));
        assertTrue(end.getBooleanExtra("com.tinybyte.tartc.livetalk", false));
    }

    @Test
    public void mediaPlayerStartShowsPlayerAndCompletionEndsCall() {
        MediaPlayerCallbacks callbacks = new MediaPlayerCallbacks(activity);
        // While the call is closing, a media start is ignored: no playing flag and no player view.
        activity.callClosing = true;
        callbacks.onMediaPlayerStarted();
        idle();
        assertFalse(activity.mediaPlaying);
        assertEquals(View.GONE, activity.mediaPlayerView.getVisibility());

        activity.callClosing = false;
        // Otherwise a media start marks media and call as started, hides the call fragment and
        // startup animation, and shows the player. Completion then ends the call with the same end
        // screen.
        callbacks.onMediaPlayerStarted();
        idle();
        assertTrue(activity.mediaPlaying);
        assertTrue(activity.callStarted);
        assertTrue(activity.callFragment.isHidden());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startupAnimation).getVisibility());
        assertEquals(View.VISIBLE, activity.mediaPlayerView.getVisibility());

        callbacks.onMediaPlayerCompletion();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(CallEndAlert.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void peerConnectionThreadDoesNothingOnceTheCallCloses() throws InterruptedException {
        // callClosing is set before the thread starts, so the thread must request nothing and
        // leave the one ICE server from setUp in place.
        activity.callClosing = true;
        PeerConnectionThread thread = new PeerConnectionThread(activity, "pc");
        thread.start();
        thread.join();
        idle();
        assertEquals(Arrays.asList(), calls);
        assertEquals(1, activity.iceServers.size());
    }
}
