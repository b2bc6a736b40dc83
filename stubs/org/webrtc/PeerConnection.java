package org.webrtc;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for WebRTC's peer connection (the native media engine cannot load on the JVM): it writes
 * its own session description, applies the remote one, reports one ICE candidate once its local
 * description is set, and reaches CONNECTED once both descriptions are set. No media flows. Its
 * callbacks come on the factory's signalling thread, as WebRTC's do.
 */
public class PeerConnection {
    /**
     * Only CONNECTED exists here; WebRTC's enum also has NEW, CHECKING, COMPLETED, FAILED,
     * DISCONNECTED and CLOSED.
     */
    public enum IceConnectionState { CONNECTED }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);
    }

    private final Observer observer;
    private final ExecutorService signalling;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private SessionDescription local, remote;
    private boolean connected, disposed;

    PeerConnection(Observer observer, ExecutorService signalling) {
        this.observer = observer;
        this.signalling = signalling;
    }

    private void post(Runnable r) {
        if (!signalling.isShutdown()) signalling.execute(() -> {
            if (!disposed) r.run();
        });
    }

    private String sdp(String setup) {
        return "v=0\r\no=- " + new SecureRandom().nextInt(Integer.MAX_VALUE) + " 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=ice-ufrag:" + ufrag + "\r\n"
                + "a=setup:" + setup + "\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n";
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    /**
     * The track is dropped and nothing is returned, whereas WebRTC's addTrack returns an
     * RtpSender.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass"))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            local = sdp;
            sdpObserver.onSetSuccess();
            // One made-up host candidate is reported, whereas WebRTC gathers candidates from the
            // network interfaces and ICE servers.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 " + ufrag + ".local 9 typ host"));
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            remote = sdp;
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is ignored; only disposal decides the result here.
        return !disposed;
    }

    private void connectIfReady() {
        if (!connected && local != null && remote != null) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    public void dispose() {
        // Only sets a flag that makes later posted callbacks be skipped; WebRTC's dispose also
        // closes the connection and frees its native resources.
        disposed = true;
    }
}
