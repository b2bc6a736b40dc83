package org.bradarex.apprtc;

/** Keeps the call alive: a "ping" text to the remote peer over the call's data channel. */
class PingHelper {
    private final PeerConnectionClient client;

    PingHelper(PeerConnectionClient client) {
        this.client = client;
    }

    void pingText() {
        client.sendText("ping");
    }
}
