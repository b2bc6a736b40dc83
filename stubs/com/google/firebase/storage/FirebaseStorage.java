package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.List;

/**
 * Stand-in for Firebase Storage (a server that can't be had): objects are files
 * "<root>/<bucket>/<path>" under the folder the system property "firebase.storage.dir" names
 * (default: "firebase-storage" in the app's files dir). Every call needs a signed-in user of the
 * app (FirebaseAuth), as the storage rules do.
 */
public class FirebaseStorage {
    final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseStorage getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        return new FirebaseStorage(app);
    }

    /** "gs://<bucket>/<path>" or "https://firebasestorage.googleapis.com/v0/b/<bucket>/o/<encoded path>...". */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if ("gs".equals(uri.getScheme()) && uri.getAuthority() != null) {
            return new StorageReference(this, uri.getAuthority(), uri.getPath() == null ? "" : uri.getPath());
        }
        List<String> s = uri.getPathSegments();
        if ("https".equals(uri.getScheme()) && "firebasestorage.googleapis.com".equals(uri.getHost())
                && s.size() >= 3 && s.get(0).equals("v0") && s.get(1).equals("b")) {
            return new StorageReference(this, s.get(2), s.size() >= 5 && s.get(3).equals("o") ? s.get(4) : "");
        }
        throw new IllegalArgumentException("Firebase Storage URLs must point to an object in your Storage Bucket.");
    }

    File root() {
        String dir = System.getProperty("firebase.storage.dir");
        return dir != null ? new File(dir) : new File(app.getApplicationContext().getFilesDir(), "firebase-storage");
    }
}
