package org.webrtc;

/** Stand-in for WebRTC's data channel (no transport on the JVM): sent buffers are dropped. */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final java.nio.ByteBuffer data;
        public final boolean binary;

        public Buffer(java.nio.ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public boolean send(Buffer buffer) {
        return true;
    }
}
