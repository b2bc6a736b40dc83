/*
 * Sends install-referrer broadcasts and checks which referrer value ends up in shared preferences:
 * only a value given under a referrer key is stored.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.bradarex.apprtc.Global;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void storesOnlyAReferrerValue() {
        Context context = RuntimeEnvironment.getApplication();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // This string has no referrer key, so nothing should be stored.
        context.sendBroadcast(new Intent(install).putExtra("referrer", "utm_source=google"));
        // Runs the main looper so the broadcast reaches its receiver before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(Global.getSharedPreference(context).preferences.getString("referrer", null));
        // From "referrer=aw123" only the value "aw123" is kept.
        context.sendBroadcast(new Intent(install).putExtra("referrer", "referrer=aw123"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("aw123", Global.getSharedPreference(context).preferences.getString("referrer", null));
    }
}
