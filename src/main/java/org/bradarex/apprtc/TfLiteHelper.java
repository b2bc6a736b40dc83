/*
 * Starts the TensorFlow Lite runtime from Play services asynchronously. Both initializers return
 * at once, and isInitialized turns true only after initialization succeeds; it stays false on
 * failure.
 */
package org.bradarex.apprtc;

import android.content.Context;

import com.google.android.gms.tflite.client.TfLiteInitializationOptions;
import com.google.android.gms.tflite.gpu.support.TfLiteGpu;
import com.google.android.gms.tflite.java.TfLite;

/** Sets up the TensorFlow Lite runtime of Play services, with the GPU delegate where the device has one. */
public class TfLiteHelper {
    private static volatile boolean initialized;
    private static volatile boolean gpuDelegateAvailable;

    public static void initialize(Context context) {
        // The GPU check runs first, and its answer decides whether TfLite is initialized with GPU
        // delegate support, so the two flags agree.
        TfLiteGpu.isGpuDelegateAvailable(context).onSuccessTask(available -> {
            gpuDelegateAvailable = available;
            return TfLite.initialize(context, TfLiteInitializationOptions.builder().setEnableGpuDelegateSupport(available).build());
        }).addOnSuccessListener(result -> initialized = true);
    }

    public static void initializeWithoutGpuSupport(Context context) {
        // This is set before initialization starts, so isGpuDelegateAvailable reads false even
        // while initialization is pending.
        gpuDelegateAvailable = false;
        TfLite.initialize(context).addOnSuccessListener(result -> initialized = true);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isGpuDelegateAvailable() {
        return gpuDelegateAvailable;
    }
}
