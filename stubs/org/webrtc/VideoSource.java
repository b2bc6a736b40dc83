package org.webrtc;

/** Stand-in for WebRTC's video source (no media on the JVM): frames handed to its observer are dropped. */
public class VideoSource {
    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
        };
    }
}
