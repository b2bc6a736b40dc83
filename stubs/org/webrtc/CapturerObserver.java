package org.webrtc;

/** Stand-in for WebRTC's capturer observer type (no media on the JVM). */
public interface CapturerObserver {
}
