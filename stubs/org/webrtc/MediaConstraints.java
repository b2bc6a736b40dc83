package org.webrtc;

/** Stand-in for WebRTC's media constraints (none are set by the project). */
public class MediaConstraints {
}
