/*
 * Maps swipes on the profile screen to the activity: left and right call its swipe handlers with
 * null, and a touch without a swipe shows the photo preview.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;

class ProfileGestureListener extends MyProfileDetailsActivity.SwipeTouchListener {
	final MyProfileDetailsActivity profile;

	ProfileGestureListener(MyProfileDetailsActivity profile, Context context) {
		// SwipeTouchListener is an inner class, so its constructor needs this qualified super call
		// with the enclosing activity.
		profile.super(context);
		this.profile=profile;
	}

	@Override
	public void onSwipeLeft() {
		profile.onSwipeLeftProfile(null);
	}

	@Override
	public void onSwipeRight() {
		profile.onSwipeRightProfile(null);

	}

	@Override
	public void onNoSwipe() {
		profile.showPhotoPreview();
	}
}
