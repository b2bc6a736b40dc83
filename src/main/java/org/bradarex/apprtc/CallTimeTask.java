package org.bradarex.apprtc;

import android.view.View;

import java.util.TimerTask;

class CallTimeTask extends TimerTask {
	final CallActivity activity;

	CallTimeTask(CallActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run() {
		// Counts up on the timer thread even before the call starts. pingIntervalSeconds must not
		// be zero, or the modulo below throws.
		activity.callTimeSeconds++;
		if (activity.callStarted) activity.runOnUiThread(() ->
		{
			//If call hasn't been closed
			if (activity.callStarted) {
				//Show call time at top of screen
				activity.callFragment.setCallTime(activity.formatCallTime(activity.callTimeSeconds));
				//Send ping every pingIntervalSeconds
				if ((activity.callTimeSeconds % activity.pingIntervalSeconds) == 0)
					activity.pingHelper.pingText();
				//If ad has not been shown yet
				if (!activity.overlayShown) {
					//If ads have been accepted/received from server
					if ((Boolean.TRUE.equals(CallActivity.adsAllowed))
							//Or a video call is in progress
					||  (activity.remoteVideoOn || activity.localVideoOn)) {
						//If the ad countdown is exceeded
						if (activity.callTimeSeconds > activity.overlayDelaySeconds) {
							//Show the ad
							activity.overlayShown = true;
							// The flag is set before the overlay is shown, so the overlay appears
							// at most once per call.
							activity.overlayView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}
}
