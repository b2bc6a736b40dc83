package com.vungle.ads;

/** Stand-in for the Vungle SDK's InterstitialAdListener under its obfuscated name (named here only as a class). */
public interface v_2 extends s_2 {
}
