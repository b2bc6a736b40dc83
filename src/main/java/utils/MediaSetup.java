package utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Process-wide media set-up, run from every screen: the folder of avatar files, kept out of the media index. */
public class MediaSetup {
    private static boolean done;

    public static synchronized void init(Context appContext) {
        if (done) {
            return;
        }
        File avatars = new File(appContext.getFilesDir(), "avatars");
        avatars.mkdirs();
        try {
            new File(avatars, ".nomedia").createNewFile();
            done = true;
        } catch (IOException ignored) {
        }
    }
}
