package com.vungle.ads.internal.ui;

import android.app.Activity;

/** Stand-in for the Vungle SDK's ad activity (named here only as a class). */
public abstract class AdActivity extends Activity {
}
