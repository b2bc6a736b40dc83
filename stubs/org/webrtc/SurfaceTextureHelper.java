package org.webrtc;

/** Stand-in for WebRTC's capture surface helper (no GPU on the JVM). */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
