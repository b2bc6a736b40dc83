package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for WebRTC's libyuv helper (no native library on the JVM): the I420 rotation in Java. */
public class YuvHelper {
    /** Rotates (0, 90, 180 or 270 degrees clockwise) into dst, packed: Y, then the first chroma plane, then the second. */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV,
                                  ByteBuffer dst, int srcWidth, int srcHeight, int rotationMode) {
        int cw = (srcWidth + 1) / 2, ch = (srcHeight + 1) / 2;
        boolean swap = rotationMode % 180 != 0;
        int ySize = srcWidth * srcHeight, cSize = cw * ch;
        rotate(srcY, srcStrideY, srcWidth, srcHeight, dst, 0, swap ? srcHeight : srcWidth, rotationMode);
        rotate(srcU, srcStrideU, cw, ch, dst, ySize, swap ? ch : cw, rotationMode);
        rotate(srcV, srcStrideV, cw, ch, dst, ySize + cSize, swap ? ch : cw, rotationMode);
    }

    private static void rotate(ByteBuffer src, int stride, int w, int h, ByteBuffer dst, int offset, int dstWidth, int mode) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int dx = mode == 90 ? h - 1 - y : mode == 180 ? w - 1 - x : mode == 270 ? y : x;
                int dy = mode == 90 ? x : mode == 180 ? h - 1 - y : mode == 270 ? w - 1 - x : y;
                dst.put(offset + dy * dstWidth + dx, src.get(y * stride + x));
            }
        }
    }
}
