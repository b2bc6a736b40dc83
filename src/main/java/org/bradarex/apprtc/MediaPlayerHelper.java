package org.bradarex.apprtc;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** Plays an audio file during the call; it reports to these callbacks. */
class MediaPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    interface Callbacks {
        void onMediaPlayerCompletion();

        void onMediaPlayerStarted();
    }

    private final MediaPlayer player = new MediaPlayer();
    private final Callbacks callbacks;

    /** Prepares the audio and plays it once it is ready. */
    MediaPlayerHelper(Context context, Uri audio, Callbacks callbacks) throws IOException {
        this.callbacks = callbacks;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setDataSource(context, audio);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        callbacks.onMediaPlayerStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callbacks.onMediaPlayerCompletion();
    }

    void release() {
        player.release();
    }
}
