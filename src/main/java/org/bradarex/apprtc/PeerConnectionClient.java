/*
 * Wraps one WebRTC peer connection for a call. createPeerConnection builds the factory, the
 * connection, the data channel and the media tracks, then runs every remote-driven action that
 * whenCreated queued in pending before the connection existed. Offers and answers made here are
 * applied locally and passed to the events for signalling, as are the connection's own ICE
 * candidates. Remote descriptions and candidates come back in through setRemoteDescription and
 * addRemoteIceCandidate. close stops capture and frees the native objects.
 */
package org.bradarex.apprtc;

import android.content.Context;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The call's WebRTC peer connection: microphone audio, camera video and a data channel. The local
 * offer or answer and ICE candidates go to the events, for the signalling; what the other side sends
 * before the connection exists waits for it.
 */
class PeerConnectionClient {
    interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onConnected();

        void onPeerConnectionError(String description);
    }

    /**
     * Capture size defaults to 640x480 at 30 fps, and is used only when a capturer is given.
     */
    static class PeerConnectionParameters {
        boolean initiator;
        int videoWidth = 640, videoHeight = 480, videoFps = 30;
    }

    private final Context context;
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoCapturer capturer;
    private MediaConstraints sdpConstraints;
    private PeerConnectionEvents events;
    private final List<Runnable> pending = new ArrayList<>();

    PeerConnectionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    void createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, VideoCapturer videoCapturer,
                              PeerConnectionParameters params, PeerConnectionEvents events) {
        this.events = events;
        sdpConstraints = constraints;
        capturer = videoCapturer;
        // Initialization must come before the factory is built. One EGL context is shared by the
        // encoder and decoder factories and the capture surface helper.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        eglBase = EglBase.create();
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
        // On failure the error is reported and queued actions stay queued, since nothing below
        // runs.
        if (peerConnection == null) {
            events.onPeerConnectionError("Cannot create peer connection");
            return;
        }
        // The data channel is made before any offer so that it is part of the negotiated session;
        // sendText writes to it.
        dataChannel = peerConnection.createDataChannel("data", new DataChannel.Init());
        List<String> stream = Collections.singletonList("ARDAMS");
        peerConnection.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())), stream);
        if (capturer != null) {
            VideoSource source = factory.createVideoSource(capturer.isScreencast());
            capturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext()), context, source.getCapturerObserver());
            capturer.startCapture(params.videoWidth, params.videoHeight, params.videoFps);
            peerConnection.addTrack(factory.createVideoTrack("ARDAMSv0", source), stream);
        }
        // Runs the queued actions in arrival order (for example, a remote offer and then an answer
        // request) now that peerConnection is set.
        for (Runnable r : pending) r.run();
        pending.clear();
    }

    private void whenCreated(Runnable r) {
        if (peerConnection != null) r.run();
        else pending.add(r);
    }

    /**
     * Unlike the calls below, this is not queued: it must follow createPeerConnection, because
     * peerConnection is used directly.
     */
    void createOffer() {
        peerConnection.createOffer(sdpObserver, sdpConstraints);
    }

    void createAnswer() {
        whenCreated(() -> peerConnection.createAnswer(sdpObserver, sdpConstraints));
    }

    void setRemoteDescription(SessionDescription sdp) {
        whenCreated(() -> peerConnection.setRemoteDescription(sdpObserver, sdp));
    }

    void addRemoteIceCandidate(IceCandidate candidate) {
        whenCreated(() -> peerConnection.addIceCandidate(candidate));
    }

    /**
     * Sends the UTF-8 bytes as a text (non-binary) message; before createPeerConnection or after
     * close it does nothing.
     */
    void sendText(String text) {
        if (dataChannel != null) {
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
        }
    }

    /**
     * Stops capture before disposing the connection and then the factory, and releases the EGL
     * context last because both used it. Nulling peerConnection makes later calls queue again and
     * lets the SDP observer drop late results.
     */
    void close() {
        try {
            if (capturer != null) capturer.stopCapture();
        } catch (InterruptedException e) {
            // stopCapture can be interrupted; the interrupt flag is restored so callers still see
            // it.
            Thread.currentThread().interrupt();
        }
        if (peerConnection != null) peerConnection.dispose();
        if (factory != null) factory.dispose();
        if (eglBase != null) eglBase.release();
        peerConnection = null;
        dataChannel = null;
        pending.clear();
    }

    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            PeerConnection pc = peerConnection;
            // Closed meanwhile (the callbacks come on WebRTC's signalling thread).
            if (pc == null) return;
            // The same observer receives the result of setting the description, so a failure there
            // reaches onSetFailure. The description goes to signalling without waiting for that
            // result.
            pc.setLocalDescription(this, sdp);
            events.onLocalDescription(sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            events.onPeerConnectionError(error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError(error);
        }
    };

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Only CONNECTED is reported; no other ICE state, disconnection or failure included,
            // reaches the events.
            if (state == PeerConnection.IceConnectionState.CONNECTED) events.onConnected();
        }
    };
}
