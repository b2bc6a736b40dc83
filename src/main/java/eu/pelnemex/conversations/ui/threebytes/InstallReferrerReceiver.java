/*
 * Saves the "referrer" extra to shared preferences with every "referrer=" removed, e.g.
 * "referrer=abc" is stored as "abc"; values without that text are ignored.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.bradarex.apprtc.Global;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        if (referrer != null && referrer.contains("referrer=")) {
            Global.getSharedPreference(context).preferences.edit().putString("referrer", referrer.replace("referrer=","")).apply();
        }
    }
}
