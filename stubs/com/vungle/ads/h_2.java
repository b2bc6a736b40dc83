package com.vungle.ads;

/** Stand-in for the Vungle SDK's BannerAd under its obfuscated name (named here only as a class). */
public abstract class h_2 extends l_2 {
}
