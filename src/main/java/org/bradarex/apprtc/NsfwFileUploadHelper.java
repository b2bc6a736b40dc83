/*
 * Writes the flagged frame as a JPEG at quality 90 into the app's cache directory. It then uploads
 * that file to Firebase Storage and deletes the local copy when the upload finishes, whether or
 * not it succeeded.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Uploads a remote video frame that the NSFW model flagged: a JPEG in the chat bucket under
 * nsfw/<user id>/<time>_<score>.jpg.
 */
public class NsfwFileUploadHelper {
    private final Context context;

    public NsfwFileUploadHelper(Context context) {
        // Keeps the application context rather than the caller's, so the helper does not hold an
        // activity.
        this.context = context.getApplicationContext();
    }

    public void upload(Bitmap bitmap, float score) {
        long time = System.currentTimeMillis();
        File file = new File(context.getCacheDir(), "nsfw" + time + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write uploads nothing.
            return;
        }
        // Locale.US keeps a dot in the score: user "u1", time 1234 and score 0.9 give
        // "nsfw/u1/1234_0.9000.jpg", and a missing user id prints as "null".
        String name = String.format(Locale.US, "nsfw/%s/%d_%.4f.jpg", Global.getSharedPreference(context).getUserId(), time, score);
        FirebaseStorage.getInstance().getReferenceFromUrl("gs://vcserviceaw.appspot.com").child(name)
                .putFile(Uri.fromFile(file)).addOnCompleteListener(task -> file.delete());
    }
}
