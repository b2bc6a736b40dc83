package com.vungle.ads;

/** Stand-in for the Vungle SDK's FullscreenAd under its obfuscated name (named here only as a class). */
public interface r_2 {
}
