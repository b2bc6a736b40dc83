package com.google.firebase.crashlytics;

import android.util.Log;

/** Plain stand-in for Firebase Crashlytics: reports go to the log under the tag "FirebaseCrashlytics". */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "User id: " + identifier);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
