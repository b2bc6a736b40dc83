package org.bradarex.apprtc;

/** Plays an audio file during the call; it reports to these callbacks. */
class MediaPlayerHelper {
    interface Callbacks {
        void onMediaPlayerCompletion();

        void onMediaPlayerStarted();
    }
}
