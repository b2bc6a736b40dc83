package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for Firebase Cloud Messaging: one token per install (kept in the
 * SharedPreferences "firebase_messaging"), and deliver(), through which a replacement server in
 * this process hands a data message to the app's messaging service.
 */
public class FirebaseMessaging {
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        return Tasks.forResult(token());
    }

    private String token() {
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            if (prefs.getString("token", null) == null) {
                prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
            }
            return prefs.getString("token", null);
        }
    }

    /**
     * Hands data to the onMessageReceived of the service that the manifest declares for
     * "com.google.firebase.MESSAGING_EVENT", on the calling thread, when token is this install's.
     * Returns false when the token is another one or no such service is declared.
     */
    public static boolean deliver(String token, Map<String, String> data) {
        FirebaseMessaging messaging = getInstance();
        if (!messaging.token().equals(token)) {
            return false;
        }
        Context context = messaging.context;
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
        if (services.isEmpty()) {
            return false;
        }
        try {
            Class<?> type = Class.forName(services.get(0).serviceInfo.name, true, FirebaseMessaging.class.getClassLoader());
            ((FirebaseMessagingService) type.getDeclaredConstructor().newInstance()).deliver(context, new RemoteMessage(data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
