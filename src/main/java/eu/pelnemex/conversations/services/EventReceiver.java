/*
 * Forwards broadcasts to XmppConnectionService and tracks whether a phone call is in progress.
 * Phone-state broadcasts only update the call flag through CallStatusHelper and never start the
 * service. Any other broadcast starts the service when its action is ui or the database backend
 * asks for it, and a connectivity change also marks the network state with N.
 */
package eu.pelnemex.conversations.services;

import avatar.CallStatusHelper;

import database.DatabaseBackend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class EventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The forwarded intent carries the broadcast's action, or other when there is none, so the
        // service can tell what started it.
        Intent pushIntent = new Intent(context, XmppConnectionService.class);
        if (intent.getAction() != null) {
            pushIntent.setAction(intent.getAction());
        } else {
            pushIntent.setAction("other");
        }
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            String tag = intent.getAction();
            Bundle bundle = null;
            try {
                bundle = intent.getExtras();
                String phone_state = bundle.getString("state");

                // Idle maps to N, while off-hook and ringing both map to Y; missing extras or a
                // missing state throw, are caught below and leave the flag unchanged.
                if (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    CallStatusHelper.setCallStatus("N", context);
                } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    //A call is dialing, active or on hold
                    CallStatusHelper.setCallStatus("Y", context);

                } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    CallStatusHelper.setCallStatus("Y", context);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The ui action starts the service without asking the database.
            if ("ui".equals(intent.getAction()) || DatabaseBackend.getInstance(context.getApplicationContext()).shouldStartService()) {
                context.getApplicationContext().startService(pushIntent);
            }
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                CallStatusHelper.updateNetworkState("N", context.getApplicationContext());
            }
            String tag = intent.getAction();
        }
    }
}
