package f2;

import java.nio.ByteBuffer;

/** Stand-in for libyuv-android's RGB24 buffer (Rgb24Buffer) under its obfuscated name. */
public class v_2 {
    public static final Factory h = new Factory();
    ByteBuffer buffer;

    private v_2(int width, int height) {
        buffer = ByteBuffer.allocateDirect(width * height * 3);
    }

    public static final class Factory {
        /** allocate */
        public v_2 d(int width, int height) {
            return new v_2(width, height);
        }
    }

    /** write: copies the pixels into dst at its position. */
    public void g(ByteBuffer dst) {
        dst.put(buffer.duplicate());
    }

    public void close() {
        buffer = null;
    }
}
