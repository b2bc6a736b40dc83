package org.bradarex.apprtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide values. getSharedPreference gives a holder over the default SharedPreferences, so every
 * reader of the app's preferences, here or through PreferenceManager, sees the same file.
 */
public class Global {
    public static String identityProvider;
    public static int videoBitrateStart;
    public static int videoBitrateMax;
    public static String audioCodec;
    public static boolean admob_ads_initialised;
    public static boolean showAdmobAds;
    public static boolean ironsource_interstitial_enabled;
    public static boolean ironsource_banner_enabled;
    /** AdMob test-device ids, set with the ads setup. */
    public static java.util.List<String> testDevicesIdsAds;
    public static long lastLiveTalkTime;
    /** Continue on the end screen stays locked 1 to this minus 1 seconds; at least 2. */
    public static int randomMaxEndCallToContinue = 10;
    /** "<remoteClientId>,<code>": 1 report, 2 block, 3 both. */
    public static String reportedUser;
    public static float nsfwThresholdConfYOLO = 0.5f;
    public static float nsfwThresholdIOUYOLO = 0.5f;
    public static boolean faceDetectionFeatureEnabled_withNSFW = true;
    public static float minFaceSize_withNSFW = 0.1f;

    public final SharedPreferences preferences;

    private Global(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Global getSharedPreference(Context context) {
        return new Global(context);
    }

    /** The backend's id for this user, stored by CallService.registerForChat. */
    public String getUserId() {
        return preferences.getString("USER_ID", null);
    }

    /** The Firebase uid of the signed-in user (pref LIVE_TALK_USER_ID), or null. */
    public String getLiveTalkUserId() {
        return preferences.getString("LIVE_TALK_USER_ID", null);
    }
}
