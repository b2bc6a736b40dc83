package com.vungle.ads;

/** Stand-in for the Vungle SDK's InterstitialAd under its obfuscated name (named here only as a class). */
public abstract class u_2 extends n_2 {
}
