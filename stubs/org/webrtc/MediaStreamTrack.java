package org.webrtc;

/** Stand-in for WebRTC's track type (no media on the JVM). */
public class MediaStreamTrack {
}
