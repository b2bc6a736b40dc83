package com.vungle.ads;

/** Stand-in for the Vungle SDK's VungleAds entry point under its obfuscated name (named here only as a class). */
public final class I_2 {
}
