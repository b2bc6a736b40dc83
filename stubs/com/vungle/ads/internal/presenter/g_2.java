package com.vungle.ads.internal.presenter;

/** Stand-in for the Vungle SDK's MRAIDPresenter under its obfuscated name (named here only as a class). */
public class g_2 {
}
