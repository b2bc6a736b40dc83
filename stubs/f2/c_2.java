package f2;

import java.nio.ByteBuffer;

/** Stand-in for libyuv-android's 32-bit ARGB buffer (ArgbBuffer) under its obfuscated name. */
public class c_2 {
    public static final Factory h = new Factory();
    ByteBuffer buffer;

    private c_2(int width, int height) {
        buffer = ByteBuffer.allocateDirect(width * height * 4);
    }

    public static final class Factory {
        /** allocate */
        public c_2 d(int width, int height) {
            return new c_2(width, height);
        }
    }

    /** asBuffer */
    public ByteBuffer d() {
        return buffer.duplicate();
    }

    public void close() {
        buffer = null;
    }
}
