package com.vungle.ads.internal;

/** Stand-in for the Vungle SDK's AdInternal under its obfuscated name (named here only as a class). */
public abstract class a_2 {
}
