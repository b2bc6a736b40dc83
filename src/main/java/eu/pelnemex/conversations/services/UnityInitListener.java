/*
 * Handles the result of LevelPlay SDK initialization for the given activity: success sets the
 * shared levelPlayInitialized flag and then loads ads for that activity, while failure does
 * nothing.
 */
package eu.pelnemex.conversations.services;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;

import org.bradarex.apprtc.CallActivity;

class UnityInitListener implements LevelPlayInitListener {

    final Activity activity;

    UnityInitListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitSuccess(LevelPlayConfiguration configuration) {

        CallActivity.levelPlayInitialized = true;
        XmppConnectionService.loadAds(activity, null);
    }

    @Override
    public void onInitFailed(@NonNull LevelPlayInitError error) {
    }
}
