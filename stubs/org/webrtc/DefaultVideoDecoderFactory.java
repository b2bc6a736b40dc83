package org.webrtc;

/** Stand-in for WebRTC's video decoder factory (no codecs on the JVM). */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {
    }
}
