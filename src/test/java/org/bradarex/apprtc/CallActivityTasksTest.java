package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTasksTest {
    private CallActivity activity;
    private final List<String> calls = new ArrayList<>();

    /** Records what the call asks of its peer connection (the real one needs WebRTC's native library). */
    class RecordingClient extends PeerConnectionClient {
        RecordingClient(Context context) {
            super(context);
        }

        @Override
        void createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, VideoCapturer capturer,
                                  PeerConnectionParameters params, PeerConnectionEvents events) {
            calls.add("create " + iceServers.size() + " " + capturer);
        }

        @Override
        void createOffer() {
            calls.add("offer");
        }

        @Override
        void sendText(String text) {
            calls.add(text);
        }

        @Override
        void close() {
            calls.add("close");
        }
    }

    @Before
    public void setUp() {
        Intent intent = new Intent().putExtra("com.tinybyte.tartc.USER_NAME", "Ann")
                .putExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID", "vv7").putExtra("com.tinybyte.tartc.livetalk", true);
        activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        View startup = new View(activity);
        startup.setId(R.id.startupAnimation);
        root.addView(startup);
        activity.overlayView = new View(activity);
        activity.overlayView.setVisibility(View.GONE);
        activity.mediaPlayerView = new View(activity);
        activity.mediaPlayerView.setVisibility(View.GONE);
        activity.setContentView(root);
        activity.callFragment = new CallFragment();
        activity.getSupportFragmentManager().beginTransaction().add(root.getId(), activity.callFragment).commitNow();
        activity.peerConnectionClient = new RecordingClient(activity);
        activity.pingHelper = new PingHelper(activity.peerConnectionClient);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callTimeTaskShowsTimePingsAndOverlayOnce() {
        CallTimeTask task = new CallTimeTask(activity);
        TextView time = (TextView) activity.callFragment.getView();
        task.run();
        idle();
        assertEquals(1, activity.callTimeSeconds);
        assertEquals("", time.getText().toString());

        activity.callStarted = true;
        activity.callTimeSeconds = 69;
        task.run();
        idle();
        assertEquals("01:10", time.getText().toString());
        assertEquals(Arrays.asList("ping"), calls);
        assertEquals(View.GONE, activity.overlayView.getVisibility());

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
        activity.callClosing = true;
        callbacks.onMediaPlayerStarted();
        idle();
        assertFalse(activity.mediaPlaying);
        assertEquals(View.GONE, activity.mediaPlayerView.getVisibility());

        activity.callClosing = false;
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
    public void peerConnectionThreadCreatesConnectionAndOffer() throws InterruptedException {
        activity.captureParams.useCamera = true;
        activity.peerConnectionParams.initiator = true;
        activity.iceServer = PeerConnection.IceServer.builder("stun:127.0.0.1:3478").createIceServer();
        PeerConnectionThread thread = new PeerConnectionThread(activity, "pc");
        thread.start();
        thread.join();
        idle();
        // No camera on the host: the call goes on with audio only.
        assertEquals(Arrays.asList("create 1 null", "offer"), calls);
        assertEquals("Creating OFFER...", ShadowToast.getTextOfLatestToast());

        activity.callClosing = true;
        thread = new PeerConnectionThread(activity, "pc");
        thread.start();
        thread.join();
        idle();
        assertEquals(2, calls.size());
        assertEquals(1, activity.iceServers.size());
    }
}
