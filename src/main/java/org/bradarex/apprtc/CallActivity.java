package org.bradarex.apprtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import avatar.CallStatusHelper;
import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * The call screen, opened by CallService.start with the call's extras: it shows the remote's name,
 * place and picture, joins the call's room on the signalling address (WS_URL; room from the two
 * client ids), builds the peer connection, sends the offer (initiator) or the answer and the ICE
 * candidates, and shows the call time once connected. A media-player call (MEDIA_PLAYER) plays the
 * call's audio through MediaPlayerHelper. Hang-up on either side ends both screens and opens
 * CallEndAlert; the end of a call frees the phone for the next (call_status "N"). Its static
 * fields carry the backend's call status and search results.
 */
public class CallActivity extends AppCompatActivity implements PeerConnectionClient.PeerConnectionEvents, SignallingClient.Events {
    /** A call that does not connect within this time ends. */
    static final long CONNECT_TIMEOUT_MS = 30000;
    public static boolean levelPlayInitialized;
    /** The id of the incoming-call notification, which CallEventsBroadcastReceiver posts. */
    public static int callNotificationId = 9033;
    /** A call screen is up. */
    public static boolean callInProgress;
    /** ICE servers handed to the call screen (comma-separated URLs). */
    static final String ICE_SERVERS = "stun:stun.example:3478";
    /** End-of-call ad units, from the remote config when a call with a friend opens. */
    public static String interstitialAdId, nativeAdId, endCallInterstitialAdId, endCallNativeAdId;
    /** Capture size for the call; null keeps the camera's. */
    public static Integer videoWidth, videoHeight;
    /**
     * What the caller's side (CallEventsBroadcastReceiver, on the answer) hands to CallService.start:
     * signalling address, ICE servers, initiator (the caller sends the offer).
     */
    public static String callerSignallingUrl, callerIceServers = ICE_SERVERS;
    public static boolean callerInitiator = true;
    /** What the answering side (IncomingCallActivity) hands to CallService.start: signalling address, ICE servers, initiator. */
    public static String calleeSignallingUrl, calleeIceServers = ICE_SERVERS;
    public static boolean calleeInitiator;
    /** Both sides: the remote's server prefix (OTHER_CONFIG). */
    public static String remotePrefix;

    /** The signalling address, read when a call opens: the system property apprtc.signalling, else the service's. */
    public static String signallingUrl() {
        return System.getProperty("apprtc.signalling", "wss://signal.example/");
    }
    public static boolean statusReceived;
    public static Integer statusResponse;
    public static Integer statusBody;
    public static String statusTitle;
    public static String statusDescription;
    public static Boolean statusFlag;
    public static String statusPackageName;
    public static Boolean shareLocationEnabled;
    public static Object searchUsersObj;
    public static Object matchingUsersObj;
    public static boolean ironSourceInitialised;
    /** Ads accepted by the server for this call. */
    public static Boolean adsAllowed;
    /** Ads waiting for the end screen: AdMob interstitial, banner and native ad; LevelPlay banner and interstitial. */
    public static InterstitialAd admobInterstitial;
    public static AdView admobBanner;
    public static NativeAd nativeAd;
    public static LevelPlayBannerAdView levelPlayBanner;
    public static LevelPlayInterstitialAd levelPlayInterstitial;
    /** The last interstitial came through a mediated adapter; the AdMob banner, LevelPlay banner, native ad is loaded. */
    public static boolean interstitialMediated, admobBannerLoaded, levelPlayBannerLoaded, nativeAdLoaded;

    int callTimeSeconds;
    boolean callStarted;
    CallFragment callFragment;
    int pingIntervalSeconds = 10;
    PingHelper pingHelper;
    boolean overlayShown;
    boolean remoteVideoOn, localVideoOn;
    int overlayDelaySeconds = 30;
    View overlayView;
    volatile boolean mediaPlaying;
    boolean callClosing;
    View mediaPlayerView;
    MediaPlayerHelper mediaPlayer;
    final CaptureParams captureParams = new CaptureParams();
    final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    PeerConnection.IceServer iceServer;
    PeerConnectionClient peerConnectionClient;
    final MediaConstraints mediaConstraints = new MediaConstraints();
    final PeerConnectionClient.PeerConnectionParameters peerConnectionParams = new PeerConnectionClient.PeerConnectionParameters();
    PeerConnectionClient.PeerConnectionEvents events;
    SignallingClient signalling;
    private final Timer timer = new Timer("call", true);
    private DisconnectTimerTask connectTimeout;

    static class CaptureParams {
        boolean useCamera;
    }

    public static void initializeMobileAdsSdk(Context context) {
        MobileAds.initialize(context, new AdsInitializationListener());
    }

    private static boolean initLevelPlay(Activity activity, LevelPlayInitListener listener) {
        if (!ironSourceInitialised) {
            LevelPlay.init(activity.getApplicationContext(), new LevelPlayInitRequest.Builder(XmppConnectionService.remoteConfig.getString("ironsource_api_key"))
                    .withUserId(CallService.getDefaultInstance().getUserId(activity.getApplicationContext())).build(), listener);
        }
        return ironSourceInitialised;
    }

    /** Loads the LevelPlay banner into levelPlayBanner (LevelPlay is initialised first), and sets levelPlayBannerLoaded once it is loaded. */
    static void showAdsBanner(Activity activity) {
        if (!initLevelPlay(activity, new BannerLevelPlayInitListener(activity))) return;
        LevelPlayBannerAdView banner = new LevelPlayBannerAdView(activity.getApplicationContext(), "YOUR_LEVELPLAY_BANNER_AD_UNIT_ID",
                new LevelPlayBannerAdView.Config.Builder().setAdSize(LevelPlayAdSize.BANNER).build());
        levelPlayBanner = banner;
        banner.setBannerListener(new LevelPlayBannerAdViewListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                levelPlayBannerLoaded = levelPlayBanner == banner;
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError error) {
                banner.destroy();
                if (levelPlayBanner == banner) levelPlayBanner = null;
            }
        });
        banner.loadAd();
    }

    /** Loads the LevelPlay interstitial into levelPlayInterstitial (LevelPlay is initialised first). */
    static void showAdsInterstitial(Activity activity) {
        if (!initLevelPlay(activity, new InterstitialLevelPlayInitListener(activity))) return;
        LevelPlayInterstitialAd ad = new LevelPlayInterstitialAd("YOUR_LEVELPLAY_INTERSTITIAL_AD_UNIT_ID");
        levelPlayInterstitial = ad;
        ad.setListener(new LevelPlayInterstitialAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError error) {
                if (levelPlayInterstitial == ad) levelPlayInterstitial = null;
            }
        });
        ad.loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callInProgress = true;
        Intent call = getIntent();
        setContentView(R.layout.activity_call);
        overlayView = findViewById(R.id.call_overlay);
        mediaPlayerView = findViewById(R.id.media_player);
        callFragment = new CallFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.call_fragment_container, callFragment).commitNow();

        peerConnectionParams.initiator = call.getBooleanExtra("com.tinybyte.tartc.INITIATOR", false);
        peerConnectionParams.videoWidth = call.getIntExtra("org.bradarex.apprtc.VIDEO_WIDTH", peerConnectionParams.videoWidth);
        peerConnectionParams.videoHeight = call.getIntExtra("org.bradarex.apprtc.VIDEO_HEIGHT", peerConnectionParams.videoHeight);
        captureParams.useCamera = localVideoOn = call.getBooleanExtra("org.bradarex.apprtc.VIDEO_CALL", false);
        iceServer = PeerConnection.IceServer.builder(Arrays.asList(call.getStringExtra("org.bradarex.apprtc.ICE_SERVERS").split(","))).createIceServer();
        peerConnectionClient = new PeerConnectionClient(this);
        pingHelper = new PingHelper(peerConnectionClient);
        events = this;

        String clientId = call.getStringExtra("com.tinybyte.tartc.CLIENT_ID");
        String remoteId = call.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID");
        // Both sides name the same room: the two ids in order.
        String room = clientId.compareTo(remoteId) < 0 ? clientId + "_" + remoteId : remoteId + "_" + clientId;
        signalling = new SignallingClient(call.getStringExtra("org.bradarex.apprtc.WS_URL"), room, clientId, this);
        signalling.connect();
        new PeerConnectionThread(this, "PeerConnectionThread").start();
        timer.schedule(connectTimeout = new DisconnectTimerTask(this), CONNECT_TIMEOUT_MS);
        // A media-player call plays the call's audio (res/raw/call_audio) and ends when it completes.
        if (call.getBooleanExtra("com.tinybyte.tartc.MEDIA_PLAYER", false)) {
            try {
                mediaPlayer = new MediaPlayerHelper(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.call_audio),
                        new MediaPlayerCallbacks(this));
            } catch (IOException e) {
                logAndToast(e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        // Left without hang-up (back, or the system): the other side is told all the same.
        if (!callClosing && peerConnectionClient != null) {
            sendBye();
            peerConnectionClient.close();
            if (mediaPlayer != null) mediaPlayer.release();
        }
        callClosing = true;
        if (signalling != null) signalling.close();
        callInProgress = false;
        CallStatusHelper.setCallStatus("N", this);
        super.onDestroy();
    }

    private void send(JSONObject message) {
        if (!callClosing) signalling.sendMessage(message);
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        runOnUiThread(() -> {
            try {
                send(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
            } catch (JSONException e) {
                onPeerConnectionError(e.getMessage());
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        runOnUiThread(() -> {
            try {
                send(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                        .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
            } catch (JSONException e) {
                onPeerConnectionError(e.getMessage());
            }
        });
    }

    @Override
    public void onConnected() {
        runOnUiThread(() -> {
            if (callClosing) return;
            connectTimeout.cancel();
            findViewById(R.id.startupAnimation).setVisibility(View.INVISIBLE);
            showCallUi();
        });
    }

    @Override
    public void onPeerConnectionError(String description) {
        runOnUiThread(() -> {
            if (callClosing) return;
            logAndToast(description);
            disconnect();
        });
    }

    @Override
    public void onSignallingMessage(JSONObject message) {
        runOnUiThread(() -> {
            if (callClosing) return;
            try {
                String type = message.getString("type");
                if (type.equals("offer") || type.equals("answer")) {
                    peerConnectionClient.setRemoteDescription(new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(type), message.getString("sdp")));
                    if (!peerConnectionParams.initiator) peerConnectionClient.createAnswer();
                } else if (type.equals("candidate")) {
                    peerConnectionClient.addRemoteIceCandidate(new IceCandidate(message.getString("id"),
                            message.getInt("label"), message.getString("candidate")));
                } else if (type.equals("bye")) {
                    disconnect();
                }
            } catch (JSONException e) {
                onPeerConnectionError(e.getMessage());
            }
        });
    }

    @Override
    public void onSignallingError(String description) {
        onPeerConnectionError(description);
    }

    private void sendBye() {
        try {
            send(new JSONObject().put("type", "bye"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hang-up button: the other side is told, then this side ends. */
    void hangUp() {
        sendBye();
        disconnect();
    }

    String formatCallTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    void setControlsVisible(boolean visible) {
        if (visible) {
            getSupportFragmentManager().beginTransaction().show(callFragment).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().hide(callFragment).commitAllowingStateLoss();
        }
    }

    /** The call is up (connected, or its media playing): from now on the call time runs and is shown. */
    void showCallUi() {
        if (!callStarted) timer.scheduleAtFixedRate(new CallTimeTask(this), 1000, 1000);
        callStarted = true;
    }

    /** Front camera, else the first one; null without a camera. */
    VideoCapturer createVideoCapturer() {
        CameraEnumerator cameras = Camera2Enumerator.isSupported(this) ? new Camera2Enumerator(this) : new Camera1Enumerator(true);
        String[] names = cameras.getDeviceNames();
        for (String name : names) {
            if (cameras.isFrontFacing(name)) return cameras.createCapturer(name, null);
        }
        return names.length > 0 ? cameras.createCapturer(names[0], null) : null;
    }

    void logAndToast(String msg) {
        Log.d("CallActivity", msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** Ends the call once: closes the peer connection and opens the end screen with the call's details. */
    void disconnect() {
        if (callClosing) return;
        callClosing = true;
        callStarted = false;
        timer.cancel();
        if (peerConnectionClient != null) peerConnectionClient.close();
        if (signalling != null) signalling.close();
        if (mediaPlayer != null) mediaPlayer.release();
        // The phone is free for the next call (the call's start set it busy).
        CallStatusHelper.setCallStatus("N", this);
        Intent call = getIntent();
        // The remote's id with its server's prefix (OTHER_CONFIG), the form a report takes.
        String prefix = call.getStringExtra("org.bradarex.apprtc.OTHER_CONFIG");
        startActivity(new Intent(this, CallEndAlert.class)
                .putExtra("time", String.valueOf(callTimeSeconds))
                .putExtra("disconnected_msg", "Call ended")
                .putExtra("remoteClientId", (prefix == null ? "" : prefix) + call.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"))
                .putExtra("remoteName", call.getStringExtra("com.tinybyte.tartc.USER_NAME"))
                .putExtra("remoteLocation", call.getStringExtra("com.tinybyte.tartc.USER_LOCATION"))
                .putExtra("remotePicture", call.getStringExtra("com.tinybyte.tartc.USER_PICTURE"))
                .putExtra("com.tinybyte.tartc.livetalk", call.getBooleanExtra("com.tinybyte.tartc.livetalk", false))
                .putExtra("isMediaPlayerEnabled", call.getBooleanExtra("com.tinybyte.tartc.MEDIA_PLAYER", false)));
        finish();
    }
}
