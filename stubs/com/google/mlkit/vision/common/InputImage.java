package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** Stand-in for ML Kit's input image: its size, and whether it is a frame of one colour. */
public class InputImage {
    public static final int IMAGE_FORMAT_YV12 = 842094169;

    private final int width, height;
    private final boolean oneColour;

    private InputImage(int width, int height, boolean oneColour) {
        this.width = width;
        this.height = height;
        this.oneColour = oneColour;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        boolean same = true;
        for (int p : pixels) same &= p == pixels[0];
        return new InputImage(bitmap.getWidth(), bitmap.getHeight(), same);
    }

    /** A YV12 frame: the Y plane, then the V and U planes of a quarter of its size each. */
    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        int n = width * height, start = 0;
        boolean same = true;
        for (int end : new int[]{n, n * 5 / 4, n * 3 / 2}) {
            for (int i = start; i < end; i++) same &= buffer.get(i) == buffer.get(start);
            start = end;
        }
        return new InputImage(width, height, same);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** True when every pixel has the same colour. */
    public boolean isOneColour() {
        return oneColour;
    }
}
