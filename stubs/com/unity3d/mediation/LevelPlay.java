package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Unity LevelPlay's entry point. No mediation server is reachable: init reports, on
 * the main thread, failure for a request without an app key and success otherwise; ads never fill.
 */
public class LevelPlay {
    public enum AdFormat { BANNER, INTERSTITIAL }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.appKey == null || request.appKey.isEmpty()) {
                listener.onInitFailed(new LevelPlayInitError("Missing app key"));
            } else {
                listener.onInitSuccess(new LevelPlayConfiguration());
            }
        });
    }

    /** The stand-in's load result, posted to the main thread. */
    public static void noFill(java.util.function.Consumer<LevelPlayAdError> onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure.accept(new LevelPlayAdError("No fill")));
    }
}
