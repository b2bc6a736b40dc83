/*
 * Receives the LevelPlay SDK init result for a grid screen: on success it marks the SDK
 * initialized in a shared flag and asks the screen to build its banner, while failure does
 * nothing.
 */
package eu.pelnemex.conversations.ui;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;

import org.bradarex.apprtc.CallActivity;

class LevelPlayInitCallback implements LevelPlayInitListener {
    final FirebaseGridActivity gridActivity;
    final Activity activity;

    LevelPlayInitCallback(FirebaseGridActivity gridActivity, Activity activity) {
        this.gridActivity = gridActivity;
        this.activity = activity;
    }

    @Override
    public void onInitSuccess(LevelPlayConfiguration configuration) {
        // Set before the call, so initLevelPlayBanner takes its banner branch instead of starting
        // init again.
        CallActivity.levelPlayInitialized = true;
        gridActivity.initLevelPlayBanner(activity);
    }

    @Override
    public void onInitFailed(@NonNull LevelPlayInitError e) {
        // Initialization error
    }
}
