/*
 * Stores the call state and network state as strings under two keys of the default
 * SharedPreferences, and posts friend request notifications on the friends channel. Every method
 * works only with the Context it is given, and nothing is held between calls.
 */
package avatar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the phone call state ("Y" in a call, "N" idle) and the network state in the default
 * preferences, and posts the friend request notifications.
 */
public final class CallStatusHelper {

    public static void setCallStatus(String state, Context context) {
        prefs(context).edit().putString("call_status", state).apply();
    }

    public static String getCallStatus(Context context) {
        // Returns "N" until a state has been stored.
        return prefs(context).getString("call_status", "N");
    }

    public static void updateNetworkState(String state, Context context) {
        prefs(context).edit().putString("network_state", state).apply();
    }

    public static void notifyInviteAccepted(Context context, String name) {
        // The ids are fixed, so a second accepted notice replaces the first instead of stacking,
        // while 9201 and 9202 can be shown side by side.
        notify(context, 9201, name + " accepted your friend request");
    }

    public static void notifyInviteRequest(Context context) {
        notify(context, 9202, "You have a new friend request");
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void notify(Context context, int id, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so doing it on every
            // notification is harmless.
            nm.createNotificationChannel(new NotificationChannel("friends", "Friends", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The id doubles as the request code, which keeps the PendingIntents of the two kinds
        // apart. When there is no launch intent, an empty Intent is used.
        PendingIntent open = PendingIntent.getActivity(context, id, launch != null ? launch : new Intent(), PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, new NotificationCompat.Builder(context, "friends").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(text).setContentIntent(open).setAutoCancel(true).build());
    }
}
