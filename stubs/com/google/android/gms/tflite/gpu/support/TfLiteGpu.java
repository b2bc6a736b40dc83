package com.google.android.gms.tflite.gpu.support;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Plain stand-in for the Play services GPU delegate check: this device has no GPU delegate. */
public class TfLiteGpu {
    public static Task<Boolean> isGpuDelegateAvailable(Context context) {
        return Tasks.forResult(false);
    }
}
