/*
 * Sets up the application process and runs full-screen app open ads through the private
 * AppOpenAdManager. onCreate registers this object for activity and process lifecycle callbacks,
 * then builds the manager. When the process comes to the foreground, onStart asks the manager to
 * load an ad using the last started activity; onActivityStarted and onActivityDestroyed keep that
 * reference current. Callers turn loading on with setAdsEnabled, set a cooldown with
 * setAdCacheDuration, poll isAdReady and call showAdIfAvailable. showAdIfAvailable reports back
 * through OnAdClosedListener when it skips the ad, or when the shown ad closes or fails. The
 * manager holds one loaded ad, a loading flag, a showing flag and the load time, and the outer
 * class holds the last shown time used by the cooldown.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AnalyticsApplication extends MultiDexApplication
        implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    /**
     * Created in onCreate. isAdReady checks it for null, but showAdIfAvailable and the lifecycle
     * callbacks use it directly, so they depend on onCreate having run.
     */
    private AppOpenAdManager adManager;
    /**
     * Last activity started while no ad was showing. It is cleared when that activity is
     * destroyed, so it can be null when onStart asks for a load.
     */
    private Activity currentActivity;
    /**
     * Cooldown in milliseconds after an ad has appeared, or -1 to block showing. The initial 10 is
     * read as 10 ms, because only setAdCacheDuration converts from seconds.
     */
    private long adCacheDuration = 10;
    /**
     * Wall-clock time in ms when an ad last appeared, set in onAdShowedFullScreenContent. -1 means
     * none yet, and isCooldownOver counts that as cooldown over.
     */
    private long lastAdShownTime = -1;
    /**
     * Off until setAdsEnabled(true). While it is false, loadAd returns at once, so no ad ever
     * becomes available.
     */
    private boolean adsEnabled = false;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * True only when the manager exists, no ad is on screen, a held ad is under four hours old and
     * the cooldown has passed. These are the same checks showAdIfAvailable makes before showing.
     */
    public boolean isAdReady() {
        if (adManager == null) {
            return false;
        }
        return !adManager.isShowing
                && adManager.isAdAvailable()
                && adManager.isCooldownOver();
    }

    public void setAdsEnabled(boolean enabled) {
        this.adsEnabled = enabled;
    }

    public void setAdCacheDuration(long seconds) {
        // -1 is stored unconverted as a sentinel that makes isCooldownOver return false. Any other
        // value is taken as seconds, so 30 becomes 30000 ms.
        if (seconds == -1) {
            // Keep it as is
            adCacheDuration = seconds;
        } else {
            adCacheDuration = seconds * 1000;
        }
    }

    /**
     * The wrapper accepts a null listener, because the manager calls the listener it receives
     * without checking.
     */
    public void showAdIfAvailable(@NonNull final Activity activity, OnAdClosedListener listener) {
        adManager.showAdIfAvailable(activity, new AnalyticsApplication.OnAdClosedListener() {
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }

    /**
     * Listener invoked once the ad flow has finished, whether or not an ad was shown.
     */
    public interface OnAdClosedListener {
        void onAdClosed();
    }

    /**
     * Inner class that loads and shows app open ads.
     */
    private class AppOpenAdManager {

        private AppOpenAd appOpenAd = null;
        /**
         * Set before AppOpenAd.load and cleared in both load callbacks, so only one request is in
         * flight at a time.
         */
        private boolean isLoading = false;
        /**
         * Set just before the delayed show and cleared when the ad is dismissed or fails to show.
         * The outer class also reads it, in isAdReady and onActivityStarted.
         */
        private boolean isShowing = false;
        private long loadTimeMillis = 0; // Time when the ad was loaded
        private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

        /**
         * Helper to check if the global cooldown (adCacheDuration) is over.
         */
        private boolean isCooldownOver() {
            // A -1 duration blocks every show, whatever the timing.
            if (adCacheDuration == -1) {
                return false;
            }
            long now = new Date().getTime();
            // For example, an ad shown at time T with a 30000 ms cooldown makes this true from
            // T+30000.
            return (lastAdShownTime == -1) ||
                    (now >= lastAdShownTime + adCacheDuration);
        }

        private boolean isAdFresh(long thresholdHours) {
            long now = new Date().getTime();
            long diff = now - loadTimeMillis; // in ms
            // With 4 hours this is 4*3600*1000 = 14,400,000 ms. loadTimeMillis only matters once
            // an ad is held, and isAdAvailable checks that first.
            long thresholdMillis = thresholdHours * 3600 * 1000; // hours -> ms
            return diff < thresholdMillis;
        }

        public boolean isAdAvailable() {
            // We check if appOpenAd is non-null AND loaded < 4 hours ago
            return (appOpenAd != null) && isAdFresh(4);
        }

        public void loadAd(Context context) {
            if (!adsEnabled) {
                return;
            }
            // Prevent loading multiple times
            if (isLoading || isAdAvailable()) {
                return;
            }
            // Set before the asynchronous load, so repeated onStart or show calls during the
            // request hit the early return above.
            isLoading = true;

            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, adUnitId, request,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            // Holding the ad makes isAdAvailable true for four hours. After that,
                            // the next loadAd call fetches a replacement.
                            appOpenAd = ad;
                            isLoading = false;
                            // Record the load time
                            loadTimeMillis = new Date().getTime();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            isLoading = false;
                        }
                    });
        }

        /**
         * Show the ad if:
         * 1) It is loaded
         * 2) No ad is currently being shown
         * 3) The cooldown is over
         */
        public void showAdIfAvailable(@NonNull final Activity activity,
                                      @NonNull final OnAdClosedListener listener) {
            // Prevent overlapping ad displays
            if (isShowing) {
                // Each early return calls the listener, so the caller can carry on as if an ad had
                // closed.
                listener.onAdClosed();
                return;
            }

            if (!isAdAvailable()) {
                listener.onAdClosed();
                // The activity serves as the load context. loadAd still does nothing if ads are
                // disabled or a load is already running.
                loadAd(activity); // attempt to refresh in background
                return;
            }

            // Only show if cooldown is over
            if (!isCooldownOver()) {
                listener.onAdClosed();
                return;
            }

            // Set the full-screen callbacks
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The ad must be cleared before reloading, because loadAd returns early while
                    // isAdAvailable is still true.
                    appOpenAd = null;
                    isShowing = false;
                    listener.onAdClosed();
                    // Preload next ad
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

                    appOpenAd = null;
                    isShowing = false;
                    listener.onAdClosed();
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Mark that we've shown an ad right now
                    lastAdShownTime = new Date().getTime();
                }
            });

            // Show the ad
            isShowing = true;

            // Show after a short delay (500ms)
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs on the main looper 500 ms after isShowing was set. The ad is shown only if
                // it is still held at that moment.
                if (appOpenAd != null && activity != null) {
                    appOpenAd.show(activity);
                }
            }, 500);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Activity callbacks keep currentActivity updated. The process observer delivers onStart
        // when the app as a whole comes to the foreground.
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        adManager = new AppOpenAdManager();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Load an ad if needed when the app comes to the foreground
        adManager.loadAd(currentActivity);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // No-op
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        // Activities started while an ad is on screen are not recorded, so currentActivity keeps
        // pointing at the activity that was current before.
        if (!adManager.isShowing) {
            currentActivity = activity;
        }

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // No-op
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // No-op
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // No-op
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // No-op
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // The reference is dropped only if it is the tracked activity, so destroying any other
        // activity leaves it in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
