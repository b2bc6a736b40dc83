/*
 * Creates the camera capturer on this worker thread when capture uses the camera. It then moves to
 * the UI thread to build the peer connection, and the initiating side starts an offer.
 */
package org.bradarex.apprtc;

import org.webrtc.VideoCapturer;

class PeerConnectionThread extends Thread
{
	final CallActivity activity;

	PeerConnectionThread(CallActivity activity, String name)
	{
		super(name);
		this.activity = activity;
	}

	@Override
	public void run() {
		VideoCapturer videoCapturer = null;
		if (activity.captureParams.useCamera) {
			videoCapturer = activity.createVideoCapturer();
		}
		// This copy is effectively final, so the lambda can capture it. videoCapturer itself is
		// reassigned and cannot be captured.
		VideoCapturer capturer = videoCapturer;
		activity.runOnUiThread(() ->
		{
			//Disconnect may have been called by user already
			if(!activity.callClosing) {
				activity.iceServers.add(activity.iceServer);
				activity.peerConnectionClient.createPeerConnection(
						activity.iceServers, activity.mediaConstraints, capturer, activity.peerConnectionParams, activity.events);
				if (activity.peerConnectionParams.initiator) {
					activity.logAndToast("Creating OFFER...");
					// Create offer.
					activity.peerConnectionClient.createOffer();
				}
			}
		});
	}
}
