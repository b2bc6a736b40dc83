/*
 * Timer task that disconnects the call on the UI thread unless the activity's mediaPlaying flag is
 * set.
 */
package org.bradarex.apprtc;

import java.util.TimerTask;

class DisconnectTimerTask extends TimerTask {
	final CallActivity activity;

	DisconnectTimerTask(CallActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run() {
		if(!activity.mediaPlaying)
		{
			activity.runOnUiThread(() ->
			{
				activity.disconnect();
			});
		}
	}
}
