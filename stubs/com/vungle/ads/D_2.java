package com.vungle.ads;

/** Stand-in for the Vungle SDK's RewardedAd under its obfuscated name (named here only as a class). */
public abstract class D_2 extends n_2 {
}
