package org.bradarex.apprtc;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.pelnemex.conversations.ui.threebytes.CallEventsBroadcastReceiver;

import java.util.Map;

/**
 * The app's push service: each data message goes, as intent extras, to the push handler
 * (CallEventsBroadcastReceiver). status holds the listener status of the last placed call.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    public static String status;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent(this, CallEventsBroadcastReceiver.class);
        for (Map.Entry<String, String> e : message.getData().entrySet()) {
            // The handler reads these flags as booleans; data messages carry strings.
            if (e.getKey().matches("answered|enableChat|isMediaPlayer|nearby")) {
                intent.putExtra(e.getKey(), Boolean.parseBoolean(e.getValue()));
            } else {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        sendBroadcast(intent);
    }
}
