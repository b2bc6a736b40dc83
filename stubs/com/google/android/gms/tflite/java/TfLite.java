package com.google.android.gms.tflite.java;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tflite.client.TfLiteInitializationOptions;

/** Plain stand-in for the TensorFlow Lite runtime of Play services (a device service): initialization completes. */
public class TfLite {
    public static Task<Void> initialize(Context context) {
        return Tasks.forResult(null);
    }

    public static Task<Void> initialize(Context context, TfLiteInitializationOptions options) {
        return Tasks.forResult(null);
    }
}
