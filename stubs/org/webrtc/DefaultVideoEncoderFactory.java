package org.webrtc;

/** Stand-in for WebRTC's video encoder factory (no codecs on the JVM). */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
