package com.vungle.ads;

/** Stand-in for the Vungle SDK's BannerAdSize under its obfuscated name (named here only as a class). */
public class j_2 {
}
