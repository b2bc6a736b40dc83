/*
 * Drives the ad SDK initialisation listeners and checks the static flags they set on CallActivity
 * and Global. setUp builds a plain activity and clears all five flags the tests read, so each test
 * starts from nothing set. Each test calls a listener's success or failure callback directly and
 * checks the flags and whether a banner or interstitial object is created. It then idles the main
 * looper so that queued load results are delivered.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsListenersTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivity.ironSourceInitialised = false;
        CallActivity.levelPlayBanner = null;
        CallActivity.levelPlayInterstitial = null;
        CallActivity.levelPlayBannerLoaded = false;
        Global.admob_ads_initialised = false;
    }

    /**
     * Runs the tasks due on the main looper, so callbacks posted by the SDK calls have run before
     * the asserts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mobileAdsInitializationMarksAdMobAndIronSourceAdapter() {
        // Once the looper has run, only the AdMob flag may be set; the ironSource flag waits for
        // the adapter status map.
        CallActivity.initializeMobileAdsSdk(activity);
        idle();
        assertTrue(Global.admob_ads_initialised);
        assertFalse(CallActivity.ironSourceInitialised);

        Map<String, AdapterStatus> adapters = new HashMap<>();
        // The ironSource adapter reports NOT_READY, yet the test expects ironSourceInitialised to
        // be set once the map is delivered.
        adapters.put("com.google.android.gms.ads.MobileAds", () -> AdapterStatus.State.READY);
        adapters.put("com.google.ads.mediation.ironsource.IronSourceMediationAdapter", () -> AdapterStatus.State.NOT_READY);
        new AdsInitializationListener().onInitializationComplete(() -> adapters);
        assertTrue(CallActivity.ironSourceInitialised);
    }

    @Test
    public void bannerInitLoadsBannerOnSuccessOnly() {
        // No ironsource_api_key is configured, so LevelPlay's init fails and no banner loads.
        CallActivity.showAdsBanner(activity);
        idle();
        assertFalse(CallActivity.ironSourceInitialised);
        assertNull(CallActivity.levelPlayBanner);
        // A failed init must leave the flag clear and create no banner.
        new BannerLevelPlayInitListener(activity).onInitFailed(new LevelPlayInitError("down"));
        assertFalse(CallActivity.ironSourceInitialised);

        // Success sets the flag and creates the banner before any looper run; the load result
        // comes only when the looper idles.
        new BannerLevelPlayInitListener(activity).onInitSuccess(new LevelPlayConfiguration());
        assertTrue(CallActivity.ironSourceInitialised);
        assertNotNull(CallActivity.levelPlayBanner);
        idle();
        // The stand-in never fills: the failed banner is dropped.
        assertNull(CallActivity.levelPlayBanner);
        assertFalse(CallActivity.levelPlayBannerLoaded);
    }

    @Test
    public void interstitialInitLoadsInterstitialOnSuccessOnly() {
        new InterstitialLevelPlayInitListener(activity).onInitFailed(new LevelPlayInitError("down"));
        assertFalse(CallActivity.ironSourceInitialised);
        assertNull(CallActivity.levelPlayInterstitial);

        // As with the banner, success creates the interstitial at once, and the load result
        // delivered on idle clears it again.
        new InterstitialLevelPlayInitListener(activity).onInitSuccess(new LevelPlayConfiguration());
        assertTrue(CallActivity.ironSourceInitialised);
        assertNotNull(CallActivity.levelPlayInterstitial);
        idle();
        assertNull(CallActivity.levelPlayInterstitial);
    }
}
