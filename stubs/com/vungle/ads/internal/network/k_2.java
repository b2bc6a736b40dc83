package com.vungle.ads.internal.network;

/** Stand-in for the Vungle SDK's VungleApiClient under its obfuscated name (named here only as a class). */
public class k_2 {
}
