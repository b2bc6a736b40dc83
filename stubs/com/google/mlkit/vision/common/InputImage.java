package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** Stand-in for ML Kit's input image; the face detection stand-in reads nothing from it. */
public class InputImage {
    public static final int IMAGE_FORMAT_YV12 = 842094169;

    private InputImage() {
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage();
    }

    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        return new InputImage();
    }
}
