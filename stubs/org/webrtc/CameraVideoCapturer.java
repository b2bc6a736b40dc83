package org.webrtc;

/** Stand-in for WebRTC's camera capturer interface. */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
