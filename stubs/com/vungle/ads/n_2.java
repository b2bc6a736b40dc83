package com.vungle.ads;

/** Stand-in for the Vungle SDK's BaseFullscreenAd under its obfuscated name (named here only as a class). */
public abstract class n_2 extends l_2 {
}
