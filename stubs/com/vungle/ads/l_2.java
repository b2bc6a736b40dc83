package com.vungle.ads;

/** Stand-in for the Vungle SDK's BaseAd under its obfuscated name (named here only as a class). */
public abstract class l_2 {
}
