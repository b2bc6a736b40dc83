package org.bradarex.apprtc;

import android.view.View;

class MediaPlayerCallbacks implements MediaPlayerHelper.Callbacks {
	final CallActivity activity;

	MediaPlayerCallbacks(CallActivity activity)
	{
		this.activity = activity;
	}

	// MediaPlayer callback, invoked when the media finishes.
	@Override
	public void onMediaPlayerCompletion() {

		// Triggered when the audio file finished playing
		AnrTracker.getInstance().logActivity(37);
		// Ends the call once playback completes. Disconnect is posted to run on the UI thread.
		activity.runOnUiThread(() ->
		{
			activity.disconnect();
		});
	}

	// Media player callback when audio ready
	@Override
	public void onMediaPlayerStarted() {
		activity.runOnUiThread(() -> {
			AnrTracker.getInstance().logActivity(35);
			// If the call is already closing, mediaPlaying stays false and the player UI stays
			// hidden.
			if (activity.callClosing) {
				AnrTracker.getInstance().logActivity(36);
				return;
			}

			// Triggered when the audio file is prepared
			activity.mediaPlaying = true;
			// Hide call controls
			activity.setControlsVisible(false);
			// Hide startup ui animations
			activity.findViewById(R.id.startupAnimation).setVisibility(View.INVISIBLE);
			// Show player ui panel
			activity.mediaPlayerView.setVisibility(View.VISIBLE);

			// Runs after the controls are hidden and the player panel is shown.
			activity.showCallUi();
		});
	}
}
