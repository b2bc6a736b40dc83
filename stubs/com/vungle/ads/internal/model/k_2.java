package com.vungle.ads.internal.model;

/** Stand-in for the Vungle SDK's placement (Placement) under its obfuscated name. */
public class k_2 {
    private final String referenceId;
    private final boolean rewardedVideo;

    public k_2(String referenceId, boolean rewardedVideo) {
        this.referenceId = referenceId;
        this.rewardedVideo = rewardedVideo;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }
}
