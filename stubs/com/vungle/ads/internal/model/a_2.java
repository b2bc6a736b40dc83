package com.vungle.ads.internal.model;

/** Stand-in for the Vungle SDK's AdAsset under its obfuscated name (named here only as a class). */
public class a_2 {
}
