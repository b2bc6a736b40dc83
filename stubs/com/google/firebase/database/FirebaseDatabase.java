package com.google.firebase.database;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for the Firebase Realtime Database (a server that can't be had): a working in-memory
 * database per URL, shared in the process (see Repo). goOffline runs the onDisconnect writes and
 * sets ".info/connected" to false; goOnline sets it back to true.
 */
public class FirebaseDatabase {
    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return new FirebaseDatabase(app.getOptions().getDatabaseUrl());
    }

    public static FirebaseDatabase getInstance(String url) {
        return new FirebaseDatabase(url);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Repo.of(url), Repo.join(java.util.Collections.emptyList(), path));
    }

    /** The tree of the URL's own scheme and host, whichever app this instance belongs to. */
    public DatabaseReference getReferenceFromUrl(String url) {
        return new DatabaseReference(Repo.of(url), Uri.parse(url).getPathSegments());
    }

    public void goOffline() {
        Repo.of(url).setOnline(false);
    }

    public void goOnline() {
        Repo.of(url).setOnline(true);
    }
}
