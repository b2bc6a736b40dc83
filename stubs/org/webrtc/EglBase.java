package org.webrtc;

/** Stand-in for WebRTC's EGL context holder (no GPU on the JVM). */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            public Context getEglBaseContext() {
                return new Context() {
                };
            }

            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
