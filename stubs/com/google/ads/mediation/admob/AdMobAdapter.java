package com.google.ads.mediation.admob;

/** Stand-in for the AdMob mediation adapter class that network-extras bundles are keyed by. */
public final class AdMobAdapter {
}
