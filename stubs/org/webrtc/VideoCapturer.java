/*
 * Lacks WebRTC's changeCaptureFormat and dispose.
 */
package org.webrtc;

/** Stand-in for WebRTC's capturer interface. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    boolean isScreencast();
}
