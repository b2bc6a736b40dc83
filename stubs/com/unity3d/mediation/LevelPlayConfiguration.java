package com.unity3d.mediation;

/** Stand-in for Unity LevelPlay's configuration after init (nothing of it is read here). */
public class LevelPlayConfiguration {
}
