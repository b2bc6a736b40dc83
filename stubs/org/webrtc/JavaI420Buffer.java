package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for WebRTC's Java I420 buffer (no native library on the JVM): reference counted, crop and nearest-neighbour scaling in Java. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height, strideY, strideU, strideV;
    private final ByteBuffer dataY, dataU, dataV;
    private final Runnable releaseCallback;
    private final AtomicInteger refs = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.strideY = strideY;
        this.dataU = dataU;
        this.strideU = strideU;
        this.dataV = dataV;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /**
     * No null, direct-buffer or capacity checks here, unlike WebRTC's wrap, which throws
     * IllegalArgumentException for those.
     */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public ByteBuffer getDataY() { return dataY.slice(); }

    public ByteBuffer getDataU() { return dataU.slice(); }

    public ByteBuffer getDataV() { return dataV.slice(); }

    public int getStrideY() { return strideY; }

    public int getStrideU() { return strideU; }

    public int getStrideV() { return strideV; }

    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    public void retain() {
        refs.incrementAndGet();
    }

    public void release() {
        // A release past zero passes silently here; WebRTC's reference count throws
        // IllegalStateException instead.
        if (refs.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }

    /**
     * This always copies into new planes, whereas WebRTC returns a retained view of the same
     * planes when no scaling is needed.
     */
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
        ByteBuffer y = ByteBuffer.allocateDirect(scaleWidth * scaleHeight), u = ByteBuffer.allocateDirect(cw * ch), v = ByteBuffer.allocateDirect(cw * ch);
        scale(dataY, strideY, cropX, cropY, cropWidth, cropHeight, y, scaleWidth, scaleHeight);
        scale(dataU, strideU, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, u, cw, ch);
        scale(dataV, strideV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, v, cw, ch);
        return wrap(scaleWidth, scaleHeight, y, scaleWidth, u, cw, v, cw, null);
    }

    private static void scale(ByteBuffer src, int stride, int x0, int y0, int w, int h, ByteBuffer dst, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                dst.put(y * dw + x, src.get((y0 + y * h / dh) * stride + x0 + x * w / dw));
            }
        }
    }
}
