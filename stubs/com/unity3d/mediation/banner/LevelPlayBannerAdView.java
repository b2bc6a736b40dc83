package com.unity3d.mediation.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdSize;

/** Stand-in for Unity LevelPlay's banner view: a plain view group whose loads never fill. */
public class LevelPlayBannerAdView extends FrameLayout {
    private LevelPlayBannerAdViewListener listener;

    /**
     * The ad unit id and config are ignored here, whereas LevelPlay uses them to request and size
     * the banner.
     */
    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        LevelPlay.noFill(error -> {
            if (listener != null) {
                listener.onAdLoadFailed(error);
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public static class Config {
        public static class Builder {
            public Builder setAdSize(LevelPlayAdSize adSize) {
                return this;
            }

            public Config build() {
                return new Config();
            }
        }
    }
}
