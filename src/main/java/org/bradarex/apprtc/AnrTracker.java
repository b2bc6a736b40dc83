package org.bradarex.apprtc;

import android.util.Log;

/** Breadcrumbs for ANR and crash diagnosis: each step code is written to the log. */
public class AnrTracker {
    private static final AnrTracker instance = new AnrTracker();

    public static AnrTracker getInstance() {
        return instance;
    }

    public void logActivity(int code) {
        Log.i("AnrTracker", "step " + code);
    }
}
