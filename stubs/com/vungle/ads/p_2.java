package com.vungle.ads;

/** Stand-in for the Vungle SDK's BuildConfig under its obfuscated name (named here only as a class). */
public final class p_2 {
}
