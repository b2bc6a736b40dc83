package com.vungle.ads.internal.ui;

/** Stand-in for the Vungle SDK's full-screen ad activity (named here only as a class). */
public class VungleActivity extends AdActivity {
}
