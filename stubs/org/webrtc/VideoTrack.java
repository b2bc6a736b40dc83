package org.webrtc;

/** Stand-in for WebRTC's video track (no media on the JVM). */
public class VideoTrack extends MediaStreamTrack {
}
