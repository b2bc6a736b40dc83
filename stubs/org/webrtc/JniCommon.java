package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for WebRTC's native buffer helpers (no native library on the JVM): direct buffers from the JVM. */
public class JniCommon {
    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
