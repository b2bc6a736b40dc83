package config;

/** App-wide settings. */
public class AppConstants {
    /** The Glide signature of avatars: it changes each day, so cached pictures are fetched again daily. */
    public static Object getCacheSignature() {
        return System.currentTimeMillis() / 86400000L;
    }
}
