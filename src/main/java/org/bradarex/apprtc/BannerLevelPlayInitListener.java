/*
 * Handles the LevelPlay startup result for banners. On success it sets the shared CallActivity
 * flag and asks CallActivity to show the banner in the stored activity. A failure does nothing.
 */
package org.bradarex.apprtc;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;

class BannerLevelPlayInitListener implements LevelPlayInitListener {

	final Activity activity;

	BannerLevelPlayInitListener(Activity activity) {

		this.activity = activity;
	}

	@Override
	public void onInitFailed(@NonNull LevelPlayInitError error) {

	}

	@Override
	public void onInitSuccess(LevelPlayConfiguration levelPlayConfiguration) {
		CallActivity.ironSourceInitialised = true;
		CallActivity.showAdsBanner(activity);
	}
}
