package com.unity3d.mediation;

/** Stand-in for Unity LevelPlay's ad size. */
public class LevelPlayAdSize {
    public static final LevelPlayAdSize BANNER = new LevelPlayAdSize();
}
