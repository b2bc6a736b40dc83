package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

/**
 * Plain stand-in for ML Kit's face detector (its detection model ships with Play services, which
 * is not here): an image with content holds one face covering the frame, a frame of one colour
 * none.
 */
public class FaceDetector {
    private boolean closed;

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        if (image.isOneColour()) {
            return Tasks.forResult(Collections.emptyList());
        }
        Rect frame = new Rect(0, 0, image.getWidth(), image.getHeight());
        return Tasks.forResult(Collections.singletonList(new Face() {
            public Rect getBoundingBox() {
                return frame;
            }
        }));
    }

    public void close() {
        closed = true;
    }
}
