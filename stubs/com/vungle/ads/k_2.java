package com.vungle.ads;

/** Stand-in for the Vungle SDK's BannerView under its obfuscated name (named here only as a class). */
public abstract class k_2 {
}
