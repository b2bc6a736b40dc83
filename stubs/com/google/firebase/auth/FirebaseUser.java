package com.google.firebase.auth;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Authentication's user. ID tokens read "<uid>.<expiry in seconds>.<random>"
 * and last an hour.
 */
public class FirebaseUser {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SharedPreferences prefs;
    private final String uid;

    FirebaseUser(SharedPreferences prefs) {
        this.prefs = prefs;
        this.uid = prefs.getString("uid", null);
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (prefs) {
            if (!uid.equals(prefs.getString("uid", null))) {
                return Tasks.forException(new IllegalStateException("The user is signed out."));
            }
            long expiry = prefs.getLong("expiry", 0);
            if (forceRefresh || expiry * 1000 <= System.currentTimeMillis()) {
                expiry = System.currentTimeMillis() / 1000 + 3600;
                // The token is made on the device and signed by nothing here, unlike Firebase,
                // whose ID tokens are JWTs signed by its server.
                prefs.edit().putLong("expiry", expiry).putString("token", uid + "." + expiry + "." + random(32)).commit();
            }
            return Tasks.forResult(new GetTokenResult(prefs.getString("token", null), expiry, prefs.getString("provider", null)));
        }
    }

    static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
