package com.unity3d.mediation;

/** Stand-in for Unity LevelPlay's ad info. */
public class LevelPlayAdInfo {
    private final String adNetwork;

    public LevelPlayAdInfo(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    public String getAdNetwork() {
        return adNetwork;
    }
}
