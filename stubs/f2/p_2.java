package f2;

import java.nio.ByteBuffer;

/**
 * Stand-in for libyuv-android's planar 4:2:0 buffer (I420Buffer) under its obfuscated name: wraps Y,
 * U and V planes laid one after another, and converts them in Java with libyuv's BT.601 formulas
 * and byte orders (j: to RGB24, bytes B,G,R; i: to ARGB, bytes B,G,R,A).
 */
public class p_2 {
    public static final Factory j = new Factory();
    private ByteBuffer planes;
    private final int width;
    private final int height;

    private p_2(ByteBuffer planes, int width, int height) {
        this.planes = planes;
        this.width = width;
        this.height = height;
    }

    public static final class Factory {
        /** wrap */
        public p_2 g(ByteBuffer buffer, int width, int height) {
            return new p_2(buffer, width, height);
        }
    }

    /** convertTo(Rgb24Buffer) */
    public void j(v_2 dst) {
        convert(dst.buffer, false);
    }

    /** convertTo(ArgbBuffer) */
    public void i(c_2 dst) {
        convert(dst.buffer, true);
    }

    public void close() {
        planes = null;
    }

    private void convert(ByteBuffer dst, boolean alpha) {
        int chromaWidth = (width + 1) / 2;
        int u = width * height, v = u + chromaWidth * ((height + 1) / 2);
        int out = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = 298 * ((planes.get(y * width + x) & 0xff) - 16) + 128;
                int chroma = (y / 2) * chromaWidth + x / 2;
                int d = (planes.get(u + chroma) & 0xff) - 128, e = (planes.get(v + chroma) & 0xff) - 128;
                dst.put(out++, clamp(c + 516 * d));
                dst.put(out++, clamp(c - 100 * d - 208 * e));
                dst.put(out++, clamp(c + 409 * e));
                if (alpha) {
                    dst.put(out++, (byte) 0xff);
                }
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value >> 8));
    }
}
