package org.webrtc;

/** Stand-in for WebRTC's Camera2 enumerator: the JVM has no camera, so Camera2 is not supported and it lists none. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(android.content.Context context) {
        super(true);
    }

    public static boolean isSupported(android.content.Context context) {
        return false;
    }
}
