package org.webrtc;

/** Stand-in for WebRTC's audio source (no microphone on the JVM). */
public class AudioSource {
}
