package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

/**
 * Plain stand-in for Firebase Authentication (a sign-in service): each sign-in makes a new user
 * on the device, one per FirebaseApp, kept in the SharedPreferences "firebase_auth_<app name, URL-encoded>".
 */
public class FirebaseAuth {
    private final SharedPreferences prefs;

    private FirebaseAuth(FirebaseApp app) {
        prefs = app.getApplicationContext().getSharedPreferences("firebase_auth_" + Uri.encode(app.getName()), Context.MODE_PRIVATE);
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return new FirebaseAuth(app);
    }

    public FirebaseUser getCurrentUser() {
        return prefs.getString("uid", null) == null ? null : new FirebaseUser(prefs);
    }

    /** A signed-in anonymous user is kept, as the service does. */
    public Task<AuthResult> signInAnonymously() {
        synchronized (prefs) {
            FirebaseUser user = getCurrentUser();
            return user != null && "anonymous".equals(prefs.getString("provider", null)) ? Tasks.forResult(() -> user) : signIn("anonymous");
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.provider);
    }

    public void signOut() {
        prefs.edit().clear().commit();
    }

    private Task<AuthResult> signIn(String provider) {
        synchronized (prefs) {
            prefs.edit().clear().putString("uid", FirebaseUser.random(28)).putString("provider", provider).commit();
        }
        FirebaseUser user = new FirebaseUser(prefs);
        return Tasks.forResult(() -> user);
    }
}
