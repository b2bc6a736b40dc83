package config;

/** App-wide settings. */
public class AppConstants {
    /** This app's type id, sent to the backend with the user's profile (registerForChat, updateProfileInfo). */
    public static Integer appId = 1;
    /** The current mode of the app; the login screen resets it to 0. */
    public static int appMode;
    /** The domain of the accounts when they are named by local part alone; null while accounts go by full JID. */
    public static String countryCode;

    /** The Glide signature of avatars: it changes each day, so cached pictures are fetched again daily. */
    public static Object getCacheSignature() {
        return System.currentTimeMillis() / 86400000L;
    }
}
