package app.dialog;

import android.content.Context;

/** Device checks. */
public class NetworkUtils {

    /** A screen at least 600dp wide at its narrowest. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
