package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

/** Stand-in for Unity LevelPlay's interstitial ad: loads never fill, so it is never ready to show. */
public class LevelPlayInterstitialAd {
    private LevelPlayInterstitialAdListener listener;

    public LevelPlayInterstitialAd(String adUnitId) {
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        LevelPlay.noFill(error -> {
            if (listener != null) {
                listener.onAdLoadFailed(error);
            }
        });
    }

    /**
     * Fixed false here; in LevelPlay it turns true once a load has succeeded and the ad can be
     * shown.
     */
    public boolean isAdReady() {
        return false;
    }

    public void showAd(Activity activity) {
        if (listener != null) {
            listener.onAdDisplayFailed(new LevelPlayAdError("Ad not ready"), new LevelPlayAdInfo(null));
        }
    }
}
