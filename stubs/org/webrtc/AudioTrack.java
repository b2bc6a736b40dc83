package org.webrtc;

/** Stand-in for WebRTC's audio track (no media on the JVM). */
public class AudioTrack extends MediaStreamTrack {
}
