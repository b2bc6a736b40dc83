/*
 * An end-of-call screen that shows who was called, for how long and why the call ended, then
 * either plays one full-screen interstitial ad or lets the user continue. onStart decides once per
 * instance whether an AdMob or LevelPlay interstitial is ready, and shows it through
 * showInterstitialOrExit after 1.5 seconds. Otherwise startCountdown either enables the continue
 * button at once or runs a background countdown thread, and attaches any inline ad (native, AdMob
 * banner or LevelPlay banner) into one shared container. Ad objects and their loaded flags are
 * static fields on CallActivity, shared with other screens, so onDestroy destroys and clears only
 * those this screen attached. A two-step report/block dialog records its choice in
 * Global.reportedUser, which onDestroy turns into a backend report, a blocked contact, or both.
 */
package org.bradarex.apprtc;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.Random;

import database.DatabaseBackend;

/**
 * Covers the deprecated onBackPressed override and android.preference.PreferenceManager used
 * below.
 */
@SuppressWarnings("deprecation")
public class CallEndAlert extends AppCompatActivity {
    /**
     * Taken from the launching intent and combined with a report code to form the "id,code" string
     * that onDestroy parses.
     */
    String remoteClientId = "";
    /**
     * Set by attachAdmobBanner; tells onDestroy to destroy the shared AdMob banner and clear its
     * loaded flag.
     */
    boolean inlineAdAttached = false;
    /**
     * Set by attachLevelPlayBanner; tells onDestroy to destroy the shared LevelPlay banner.
     */
    boolean levelPlayBannerAttached = false;
    boolean nativeAdAttached = false;
    /**
     * Checkbox state of the Report/Block dialog, reset each time that dialog opens and read when
     * CONTINUE is pressed.
     */
    boolean reportSelected;
    boolean blockSelected;
    /**
     * Only created on the timed countdown path; interrupted and nulled by onBackPressed and
     * onDestroy.
     */
    private Thread countdownThread;
    /**
     * Read from the "calledByUEH" extra; decides whether launchHomeAndFinish restarts the app's
     * launcher activity or just finishes.
     */
    private boolean calledByUeh;
    /**
     * Written by the countdown thread and read on the UI thread by onBackPressed. It starts at 1,
     * so a back press before the thread picks its random start still gets the "press again"
     * prompt.
     */
    int countdownSeconds = 1;
    /**
     * Static and filled lazily, so the package name is looked up at most once per process.
     */
    private static String appPackageName;
    /**
     * Makes onStart try the interstitial only once, even if the activity is stopped and started
     * again.
     */
    private boolean adShown = false;
    /**
     * Set when an interstitial is shown; onResume consumes it to restore the action bar once the
     * user is back from the ad.
     */
    private boolean adDisplayed = false;
    /**
     * False while an interstitial is pending or on screen, so onBackPressed ignores the back key
     * until showActionBarAfterAd sets it again.
     */
    private boolean backPressAllowed = true;
    private Button continueButton;
    private ImageView adImageView;
    /**
     * Makes the "press again" prompt appear at most once per screen.
     */
    private boolean continuePromptShown = false;
    /**
     * Running count of checked reasons in the reasons dialog; Submit is refused while it is zero
     * or less.
     */
    private int selectedOptionCount = 0;
    /**
     * Guards against opening a second Report/Block dialog while one is already up.
     */
    public boolean dialogShowing = false;

    // LevelPlay interstitial ad listener
    LevelPlayInterstitialAdListener interstitialListener = new LevelPlayInterstitialAdListener() {
        @Override
        public void onAdLoaded(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
            levelPlayAdInfo.getAdNetwork();
        }

        @Override
        public void onAdLoadFailed(@NonNull LevelPlayAdError levelPlayAdError) {
            levelPlayAdError.getErrorMessage();
        }

        @Override
        public void onAdDisplayed(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
            // Lets onResume restore the action bar after the LevelPlay ad is closed and this
            // activity resumes.
            adDisplayed = true;
            levelPlayAdInfo.getAdNetwork();
        }

        @Override
        public void onAdDisplayFailed(@NonNull LevelPlayAdError levelPlayAdError, @NonNull LevelPlayAdInfo levelPlayAdInfo) {
            LevelPlayInterstitialAdListener.super.onAdDisplayFailed(levelPlayAdError, levelPlayAdInfo);
            // If the ad cannot be shown, onResume will not be reached through adDisplayed, so the
            // action bar is restored here directly.
            showActionBarAfterAd();
        }

        @Override
        public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {
            LevelPlayInterstitialAdListener.super.onAdClicked(levelPlayAdInfo);
        }

        @Override
        public void onAdClosed(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
            LevelPlayInterstitialAdListener.super.onAdClosed(levelPlayAdInfo);
        }

        @Override
        public void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo) {
            LevelPlayInterstitialAdListener.super.onAdInfoChanged(levelPlayAdInfo);
        }
    };

    /*
     * Helper function to determine if the device has a tall screen
     */
    private boolean isTallScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The threshold is 660 dp converted to pixels. At density 2.0 it is 1320 px, so a 1400 px
        // tall screen counts as tall.
        int minHeightPx = (int) (660 * metrics.density);
        return metrics.heightPixels > minHeightPx;
    }

    /**
     * Shows CallActivity.admobInterstitial if present, otherwise a ready LevelPlay interstitial,
     * otherwise leaves the screen. Only the first branch that applies runs.
     */
    private void showInterstitialOrExit() {
        // ---------- SHOW ADMOB AD ----------
        CallActivity.interstitialMediated = false;
        // AdMob wins whenever its interstitial exists. The LevelPlay branch runs only when no
        // AdMob interstitial is held and LevelPlay interstitials are enabled.
        if (CallActivity.admobInterstitial != null && Global.showAdmobAds) {
            // The callback must be set before show() so dismiss and failure events reach it.
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    AnrTracker.getInstance().logActivity(94);
                    CallActivity.interstitialMediated = false;
                    // Set the reference to null so you don't show the ad a second time.
                    CallActivity.admobInterstitial = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    AnrTracker.getInstance().logActivity(95);
                    // A failed show never pauses the screen, so the action bar is restored here
                    // rather than in onResume.
                    showActionBarAfterAd();
                    CallActivity.admobInterstitial = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    AnrTracker.getInstance().logActivity(96);
                }
            };
            CallActivity.admobInterstitial.setFullScreenContentCallback(fullScreenContentCallback);
            // Set before show() so that onResume, which runs after the ad is dismissed, restores
            // the action bar.
            adDisplayed = true;
            // Response info is captured before show() and used afterwards to tell AdMob-served ads
            // from mediated ones.
            ResponseInfo info = CallActivity.admobInterstitial.getResponseInfo();
            AnrTracker.getInstance().logActivity(93);
            CallActivity.admobInterstitial.show(this);
            // interstitialMediated stays false when the response names no adapter, or an adapter
            // whose name contains "admobadapter". A null ResponseInfo or any other adapter name
            // falls through and sets interstitialMediated to true.
            if(info != null && (
                    info.getMediationAdapterClassName() == null ||
                            info.getMediationAdapterClassName().toLowerCase().contains("admobadapter"))
                    ){
                return;
            }
            // Mediated (non-AdMob) adapter, or no response info
            CallActivity.interstitialMediated = true;
            AnrTracker.getInstance().logActivity(106);
        }
        // ---------- SHOW IRON SOURCE LEVEL PLAY AD ----------
        else if (Global.showAdmobAds && Global.ironsource_interstitial_enabled) {
            // A LevelPlay ad that is missing or not ready leads straight to leaving the screen,
            // without showing the inline ad UI.
            if (CallActivity.levelPlayInterstitial != null && CallActivity.levelPlayInterstitial.isAdReady()) {
                // The listener is attached just before showAd so display events update this
                // activity rather than an earlier one.
                CallActivity.levelPlayInterstitial.setListener(interstitialListener);
                CallActivity.levelPlayInterstitial.showAd(this);
            }
            else {
                // Global.lastLiveTalkTime is reset only on the paths where ads are enabled but no
                // interstitial was shown.
                Global.lastLiveTalkTime = 0;
                launchHomeAndFinish();
            }
        }
        else {
            if (Global.showAdmobAds) {
                Global.lastLiveTalkTime = 0;
            }
            launchHomeAndFinish();
        }
    }

    /**
     * Safe to call from the countdown thread because the view change is posted to the UI thread.
     * With secondsLeft 3 the button is disabled and reads "Continue in 3 secs". With 0 or any
     * negative value it is enabled, bold and reads "Continue".
     */
    private void updateContinueButton(final int secondsLeft) {
        AnrTracker.getInstance().logActivity(100);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button buttonContinue = findViewById(R.id.n);
                if (secondsLeft <= 0) {
                    buttonContinue.setClickable(true);
                    buttonContinue.setEnabled(true);
                    buttonContinue.setText("Continue");
                    buttonContinue.setTypeface(Typeface.DEFAULT_BOLD);
                }
                else {
                    buttonContinue.setClickable(false);
                    buttonContinue.setEnabled(false);
                    buttonContinue.setText("Continue in " + secondsLeft + " secs");
                }
            }
        });
    }

    /**
     * When launched from the uncaught-exception path, the app's launcher activity is started in a
     * new, cleared task so the user lands on a fresh home screen. Otherwise finish() simply
     * returns to whatever is beneath this screen. A missing launch intent or class ends in a plain
     * finish().
     */
    private void launchHomeAndFinish() {
        if (calledByUeh) {
            AnrTracker.getInstance().logActivity(91);
            Intent intent = null;
            try {
                if (appPackageName == null)
                    appPackageName = getApplicationContext().getPackageName();
                // The launcher component comes from the package manager, and its class is loaded
                // by name so the intent can target it explicitly.
                Intent homeActivityIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
                if (homeActivityIntent != null && homeActivityIntent.getComponent() != null) {
                    String classname = homeActivityIntent.getComponent().getClassName();
                    intent = new Intent(this, Class.forName(classname));
                }
                else {
                    finish();
                    return;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                finish();
                return;
            }
            // NEW_TASK together with CLEAR_TASK drops the existing task stack before the home
            // activity starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        else {
            AnrTracker.getInstance().logActivity(92);
            finish();
        }
    }

    /*
     * Attach online version of AdMob BANNER
     */
    private void attachAdmobBanner() {
        // The banner is a static view shared with other screens. A view can have only one parent
        // and addView throws otherwise, so it is detached from any earlier parent first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CallActivity.admobBanner != null) {
                    AnrTracker.getInstance().logActivity(98);
                    FrameLayout adContainer = findViewById(R.id.M);
                    adContainer.removeAllViews();
                    ViewGroup parent = (ViewGroup) CallActivity.admobBanner.getParent();
                    if (parent != null) {
                        parent.removeView(CallActivity.admobBanner);
                    }
                    adContainer.addView(CallActivity.admobBanner);
                    // Only set when the banner was actually added, so onDestroy does not destroy a
                    // banner that another screen still shows.
                    inlineAdAttached = true;
                }
            }
        });
    }

    /*
     * Attach online version of LevelPlay Banner
     */
    private void attachLevelPlayBanner() {
        // Same detach-then-add steps as the AdMob banner, and the container is made visible first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CallActivity.levelPlayBanner != null) {
                    FrameLayout parentLayout = findViewById(R.id.M);
                    parentLayout.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;

                    // Remove existing BannerView if any
                    if (parentLayout.getChildCount() > 0) {
                        parentLayout.removeAllViews();
                    }

                    // Add the new BannerView
                    if (CallActivity.levelPlayBanner != null) {
                        if (CallActivity.levelPlayBanner.getParent() != null) {
                            ((ViewGroup) CallActivity.levelPlayBanner.getParent()).removeView(CallActivity.levelPlayBanner);
                        }
                        parentLayout.addView(CallActivity.levelPlayBanner);
                    }

                    // Marks the LevelPlay banner as owned by this screen so onDestroy destroys it
                    // and clears levelPlayBannerLoaded.
                    levelPlayBannerAttached = true;
                }
            }
        });
    }

    /*
     * Attach LevelPlay or AdMob ad only if it is ready
     */
    private void showPendingAd() {
        // Checks nativeAdLoaded, then admobBannerLoaded, then levelPlayBannerLoaded. At most one ad
        // is attached per call, and it replaces whatever the R.id.M container held.
        if (CallActivity.nativeAdLoaded) {
            // The loaded flag and the ad reference are checked separately; if the flag is set but
            // nativeAd is null, nothing is attached and no other ad type is tried.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (CallActivity.nativeAd != null) {
                        AnrTracker.getInstance().logActivity(99);
                        FrameLayout mainFrameLayout = findViewById(R.id.M);
                        // Inflated without a parent; the view is attached to the container only
                        // after every asset is bound.
                        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.b, null);
                        populateNativeAdView(CallActivity.nativeAd, adView);
                        mainFrameLayout.removeAllViews();
                        mainFrameLayout.addView(adView);
                        // Tells onDestroy to destroy and clear nativeAd.
                        nativeAdAttached = true;
                    }
                }
            });
        }
        else if (CallActivity.admobBannerLoaded) {
            attachAdmobBanner();
        }
        else if (CallActivity.levelPlayBannerLoaded) {
            attachLevelPlayBanner();
        }
    }

    /**
     * Runs from onCreate. There are three early exits that enable the continue button at once and
     * attach any ready inline ad: the package name equals one fixed value, the
     * "com.tinybyte.tartc.livetalk" extra is false or absent, or an inline ad is already loaded.
     * Only the last of these happens after the call counters are bumped. Otherwise a timed
     * countdown thread runs.
     */
    private void startCountdown() {
        if (appPackageName == null) {
            appPackageName = getApplicationContext().getPackageName();
        }

        if ("com.bingo.livetalk".equals(appPackageName)) {
            countdownSeconds = 0;
            updateContinueButton(0);
            // Called on the UI thread from onCreate, so runOnUiThread runs showPendingAd
            // immediately rather than posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPendingAd();
                }
            });
            return;
        }
        if (!getIntent().getBooleanExtra("com.tinybyte.tartc.livetalk", false)){
            countdownSeconds = 0;
            updateContinueButton(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPendingAd();
                }
            });
            return;
        }
        int maxContinueSeconds = Global.randomMaxEndCallToContinue;
        // Counters are incremented only for calls that reach this point. apply() writes them
        // asynchronously.
        long lifeTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalLifetimeCalls", 0);
        long dayTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalDayCall", 0);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong("totalLifetimeCalls", lifeTime + 1)
                .putLong("totalDayCall", dayTime + 1)
                .apply();
        if (CallActivity.nativeAdLoaded || CallActivity.admobBannerLoaded || CallActivity.levelPlayBannerLoaded) {
            countdownSeconds = 0;
            updateContinueButton(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPendingAd();
                }
            });
            return;
        }
        // The thread polls the shared loaded flags once a second. An inline ad that finishes
        // loading during the countdown is attached at most once.
        countdownThread = new Thread() {
            @Override
            public void run() {
                Random random = new Random();
                // nextInt needs a positive bound, so randomMaxEndCallToContinue must be at least
                // 2. With 5 the start is 1 to 4. For a start of 3 the button shows 3, 2, 1 and
                // then "Continue", about one second apart.
                countdownSeconds = random.nextInt(maxContinueSeconds - 1) + 1;
                boolean shownPendingAd = false;
                while (countdownSeconds >= 0) {
                    updateContinueButton(countdownSeconds);
                    countdownSeconds--;
                    if (!shownPendingAd && (CallActivity.nativeAdLoaded || CallActivity.admobBannerLoaded || CallActivity.levelPlayBannerLoaded)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPendingAd();
                            }
                        });
                        shownPendingAd = true;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // After the last tick countdownSeconds is -1, so the loop ends here when an ad
                    // was attached, or at the while test otherwise.
                    if (countdownSeconds <= -1 && shownPendingAd) {
                        break;
                    }
                }
            }
        };
        countdownThread.start();
    }

    /**
     * Restores normal navigation after an interstitial: back is allowed again, the ad placeholder
     * image and its button are hidden, and the action bar is shown with an up arrow.
     * admobInterstitial is cleared so no later onStart shows it again.
     */
    private void showActionBarAfterAd() {
        AnrTracker.getInstance().logActivity(97);
        CallActivity.admobInterstitial = null;
        backPressAllowed = true;
        adImageView.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().show();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Binds the layout's views to the ad's assets. The headline is always set, while body, call to
     * action, icon, price, store, star rating and advertiser are hidden when the ad lacks them.
     * setNativeAd is called after the assets are bound.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        AnrTracker.getInstance().logActivity(101);
        // Set the media view.
        adView.setMediaView(adView.findViewById(R.id.f));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.e));
        adView.setBodyView(adView.findViewById(R.id.c));
        adView.setCallToActionView(adView.findViewById(R.id.d));
        adView.setIconView(adView.findViewById(R.id.b));
        adView.setPriceView(adView.findViewById(R.id.g));
        adView.setStarRatingView(adView.findViewById(R.id.h));
        adView.setStoreView(adView.findViewById(R.id.i));
        adView.setAdvertiserView(adView.findViewById(R.id.a));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Optional assets are hidden when missing.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Register the native ad with its view.
        adView.setNativeAd(nativeAd);

        MediaContent mediaContent = nativeAd.getMediaContent();
        // A video lifecycle callback is registered only when the media content exists and has
        // video.
        if (mediaContent != null && mediaContent.hasVideoContent()) {
            mediaContent.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Back does nothing while an interstitial is pending. During a running countdown the first
     * press only shows "Press again to Continue.", and a second press leaves anyway. For example,
     * with 4 seconds left, press one prompts and press two stops the thread and exits.
     */
    @Override
    public void onBackPressed() {
        if (!backPressAllowed) {
            return;
        }
        if (!continuePromptShown && countdownSeconds > 0) {
            continuePromptShown = true;
            textViewAlertMessage("Press again to Continue.");
            return;
        }
        // The thread is stopped before leaving so it no longer posts button updates to a finishing
        // activity.
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }
        updateContinueButton(0);
        launchHomeAndFinish();
    }

    /**
     * Replaces the review title with a thank-you and hides the R.id.U view, keeping its space in
     * the layout (INVISIBLE rather than GONE).
     */
    public void onClickExperienceResponse(View view) {
        TextView textViewReviewTitle = findViewById(R.id.c0);
        textViewReviewTitle.setText("Thanks for your feedback!");
        findViewById(R.id.U).setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the screen from the launching intent's extras. It reads the call duration ("time"),
     * disconnection message, remote id, name, location and picture, and the calledByUEH flag. The
     * action bar stays hidden until onStart or showActionBarAfterAd shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnrTracker.getInstance().logActivity(89);
        setContentView(R.layout.c);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Button continueButton = findViewById(R.id.n);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHomeAndFinish();
            }
        });
        TextView textViewRatingCallDuration = findViewById(R.id.i0);
        textViewRatingCallDuration.setText(getIntent().getStringExtra("time"));
        TextView textViewRatingDisconnectionReason = findViewById(R.id.x);
        String disconnected_msg = getIntent().getStringExtra("disconnected_msg");
        textViewRatingDisconnectionReason.setText(disconnected_msg);
        remoteClientId = getIntent().getStringExtra("remoteClientId");
        calledByUeh = getIntent().getBooleanExtra("calledByUEH", false);

        String remoteName = getIntent().getStringExtra("remoteName");
        TextView textViewCallerName = findViewById(R.id.a0);
        textViewCallerName.setText(remoteName);
        // The review section R.id.D is shown only on screens taller than 660 dp, and only then is
        // its title personalised.
        if (isTallScreen()) {
            findViewById(R.id.D).setVisibility(View.VISIBLE);
            TextView textViewReviewTitle = findViewById(R.id.c0);
            textViewReviewTitle.setText("Did you have fun with " + remoteName + "?");
        }
        else {
            findViewById(R.id.D).setVisibility(View.GONE);
        }

        String remoteLocation = getIntent().getStringExtra("remoteLocation");
        // With location "Lima" and time "42" this reads "Lima\nDuration: 42 seconds". A missing
        // location extra concatenates as the text "null".
        String detailedCallDuration = remoteLocation + "\nDuration: " + getIntent().getStringExtra("time") + " seconds";
        TextView textViewRatingTitleRemoteLocation = findViewById(R.id.Z);
        textViewRatingTitleRemoteLocation.setText(detailedCallDuration);
        String remotePicture = getIntent().getStringExtra("remotePicture");
        // remotePicture names a drawable resource. getIdentifier returns 0 when no drawable has
        // that name.
        int id = getResources().getIdentifier("drawable/" + remotePicture, null, getPackageName());
        ImageView imageViewCallerPicture = findViewById(R.id.b0);
        imageViewCallerPicture.setImageResource(id);
        View reportTextView = findViewById(R.id.H);
        reportTextView.setOnClickListener(view -> reportOrBlockWithOptions());
        adImageView = findViewById(R.id.k);
        // This field is the ad placeholder's button (R.id.Y), separate from the continue button
        // (R.id.n) that the countdown updates.
        this.continueButton = findViewById(R.id.Y);
        // Runs last so the views used by the countdown and by the ad attach steps are already in
        // place.
        startCountdown();
    }

    @Override
    public void onDestroy() {
        // A report chosen on this screen (codes 1 and 3) goes to the backend as the screen closes; a
        // block (codes 2 and 3) stores the user's contact as blocked (status "2"), which the push
        // handlers check before a call rings or a friend request is kept.
        if (isFinishing() && Global.reportedUser != null) {
            // Global.reportedUser has the form "id,code" set by reportBlockContents. It is cleared
            // before use so the report is handled only once, and only when the activity is really
            // finishing.
            String[] reported = Global.reportedUser.split(",");
            Global.reportedUser = null;
            if (!"2".equals(reported[1])) CallService.getDefaultInstance().reportUser(reported[0], getApplicationContext());
            if (!"1".equals(reported[1])) {
                DatabaseBackend db = DatabaseBackend.getInstance(this);
                // The contact id is the remote client id plus "@" and the stored XMPP_SERVER
                // preference, with an empty server when that preference is unset.
                String jid = reported[0] + "@" + Global.getSharedPreference(this).preferences.getString("XMPP_SERVER", "");
                String name = db.getContactName(jid);
                // An existing contact name is kept; otherwise the remote name from the intent is
                // used.
                db.saveContact(name != null ? name : getIntent().getStringExtra("remoteName"), jid, "2", null, null);
            }
        }
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }
        // Only ads this screen attached are destroyed and their shared references and flags
        // cleared; ads still waiting in CallActivity are left alone.
        if (inlineAdAttached) {
            CallActivity.admobBannerLoaded = false;
            if (CallActivity.admobBanner != null) {
                AnrTracker.getInstance().logActivity(90);
                CallActivity.admobBanner.destroy();
            }
            CallActivity.admobBanner = null;
        }
        if (levelPlayBannerAttached) {
            CallActivity.levelPlayBannerLoaded = false;
            if (CallActivity.levelPlayBanner != null) {
                CallActivity.levelPlayBanner.destroy();
                CallActivity.levelPlayBanner = null;
            }
        }
        if (nativeAdAttached) {
            CallActivity.nativeAdLoaded = false;
            if (CallActivity.nativeAd != null) {
                AnrTracker.getInstance().logActivity(90);
                CallActivity.nativeAd.destroy();
            }
            CallActivity.nativeAd = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up arrow follows the same rules as the back key, including the prompt
        // and the block while an ad is pending.
        if (item.getItemId() == android.R.id.home) {
            AnrTracker.getInstance().logActivity(104);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adDisplayed is consumed here, so the action bar is restored only on the first resume
        // after an interstitial was shown.
        if (adDisplayed) {
            adDisplayed = false;
            showActionBarAfterAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An ad counts as available when ads are enabled and either an AdMob interstitial is held,
        // or LevelPlay interstitials are enabled and one is ready. adShown limits the check to the
        // first start of this instance.
        boolean adAvailable = false;
        if (!adShown && Global.showAdmobAds) {
            if (CallActivity.admobInterstitial != null || (
                    Global.ironsource_interstitial_enabled && CallActivity.levelPlayInterstitial != null && CallActivity.levelPlayInterstitial.isAdReady()
            )) {
                adAvailable = true;
            }
        }
        if (adAvailable) {
            adShown = true;
            // Back is disabled until showActionBarAfterAd re-enables it, which happens once the ad
            // closes or fails to show.
            backPressAllowed = false;
            AnrTracker.getInstance().logActivity(102);
            adImageView.setVisibility(View.VISIBLE);
            adImageView.setOnClickListener(view -> {

            });
            continueButton.setVisibility(View.VISIBLE);
            // The interstitial is shown 1.5 seconds later through the button's message queue,
            // while the placeholder image and button are on screen.
            continueButton.postDelayed(() -> showInterstitialOrExit(), 1500);
        }
        else if (!adShown) {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                AnrTracker.getInstance().logActivity(103);
                getSupportActionBar().show();
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Second dialog: the user must tick at least one of six reasons before Submit records the
     * choice. The result is stored as Global.reportedUser, for example "abc,3" for remote id "abc"
     * reporting and blocking, and onDestroy acts on it. No choice is recorded when the
     * "isMediaPlayerEnabled" extra is true, although the thank-you message still appears.
     */
    public void reportBlockContents(final int reportCode, final String toastMessage) {
        // Reset together with all-false checkedItems, so the count equals the number of ticked
        // reasons and never goes below zero.
        selectedOptionCount = 0;
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this, R.style.b);
        dialog.setTitle("What went wrong?");
        String[] items = {"sexual behaviour", "offensive language", "harassment", "nudity", "objectionable content", "others"};
        boolean[] checkedItems = {false, false, false, false, false, false};
        dialog.setNeutralButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                dialogShowing = false;
            }
        });
        dialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                dialogShowing = false;
                // Submitting with nothing ticked discards the choice; the user has to start again
                // from the report view.
                if (selectedOptionCount <= 0) {
                    textViewAlertMessage("Please select at least one option and try again.");
                    return;
                }
                if (!getIntent().getBooleanExtra("isMediaPlayerEnabled", false)) {
                    Global.reportedUser = remoteClientId + "," + reportCode;
                }
                textViewAlertMessage(toastMessage);
            }
        });
        dialog.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                if (isChecked) {
                    selectedOptionCount++;
                }
                else {
                    selectedOptionCount--;
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * First dialog: Report and Block checkboxes map to code 1 (report), 2 (block) or 3 (both),
     * which is passed on to reportBlockContents. dialogShowing stays true when moving to the
     * second dialog, so taps on the report view are ignored until that dialog closes.
     */
    public void reportOrBlockWithOptions() {
        AnrTracker.getInstance().logActivity(76);
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this, R.style.b);
        dialog.setTitle("Select appropriate action");
        String[] items = {"Report", "Block"};
        boolean[] checkedItems = {false, false};
        // Cleared on each open because the checkboxes always start unticked.
        reportSelected = false;
        blockSelected = false;
        dialog.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                dialogShowing = false;
            }
        });
        dialog.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (reportSelected || blockSelected) {
                    int reportCode;
                    String toastMessage;
                    if (reportSelected && blockSelected) {
                        toastMessage = "Thank you, this User will be reported and blocked.";
                        reportCode = 3;
                    }
                    else if (reportSelected) {
                        toastMessage = "Thank you, this User will be reported.";
                        reportCode = 1;
                    }
                    else {
                        toastMessage = "Thank you, this User will be blocked.";
                        reportCode = 2;
                    }
                    reportBlockContents(reportCode, toastMessage);
                }
                else {
                    // With nothing ticked the guard is released here, since no second dialog
                    // follows.
                    dialogShowing = false;
                    textViewAlertMessage("Please select at least one option and try again.");
                }
            }
        });
        dialog.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                if (which == 0) {
                    reportSelected = isChecked;
                }
                else if (which == 1) {
                    blockSelected = isChecked;
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * The snackbar is anchored to the report view R.id.H, which is present for the whole life of
     * this screen's layout.
     */
    public void textViewAlertMessage(String message) {
        AnrTracker.getInstance().logActivity(78);
        Snackbar.make(findViewById(R.id.H), message, Snackbar.LENGTH_SHORT).show();
    }
}
