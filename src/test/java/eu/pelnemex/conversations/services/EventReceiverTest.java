/*
 * Calls EventReceiver.onReceive directly with hand-built intents. Phone state changes must be
 * recorded where CallStatusHelper reads them, and in a fresh app a connectivity change starts no
 * service while the "ui" action starts XmppConnectionService with that action.
 */
package eu.pelnemex.conversations.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import avatar.CallStatusHelper;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneStateIsRecorded() {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_RINGING);
        // A ringing state records "Y". The idle intent that follows must overwrite it with "N".
        new EventReceiver().onReceive(app, ringing);
        assertEquals("Y", CallStatusHelper.getCallStatus(app));
        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_IDLE);
        new EventReceiver().onReceive(app, idle);
        assertEquals("N", CallStatusHelper.getCallStatus(app));
    }

    @Test
    public void uiStartsServiceAndOtherActionsOnlyWithAnAccount() {
        new EventReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // getNextStartedService consumes the shadow's queue of started services, so null here
        // means the connectivity intent started nothing. The later call then sees only the start
        // triggered by "ui".
        assertNull(shadowOf(app).getNextStartedService());
        new EventReceiver().onReceive(app, new Intent("ui"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XmppConnectionService.class.getName(), started.getComponent().getClassName());
        assertEquals("ui", started.getAction());
    }
}
