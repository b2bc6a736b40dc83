package com.vungle.ads.internal.ui;

/** Stand-in for the Vungle SDK's VungleWebClient under its obfuscated name (named here only as a class). */
public class i {
}
