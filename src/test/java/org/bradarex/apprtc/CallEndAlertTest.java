/*
 * Drives the call-end screen under Robolectric by opening it with an intent that carries a call
 * summary, then checks the summary text, the feedback row, the Continue button, the report
 * dialogs, interstitial display and banner release on destroy. The ad and report state lives in
 * static fields on Global and CallActivity, which outlive a single activity, so setUp resets them
 * before every test. open runs the activity through its whole start-up lifecycle. idle drains the
 * main looper so that posted work runs, and pick drives whichever alert dialog was shown last.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallEndAlertTest {

    @Before
    public void setUp() {
        Global.showAdmobAds = false;
        Global.reportedUser = null;
        CallActivity.admobInterstitial = null;
        CallActivity.admobBanner = null;
        CallActivity.levelPlayBanner = null;
        // The chained assignment clears all four flags in one statement, so a banner or native ad
        // flagged by an earlier test is never treated as loaded here.
        CallActivity.admobBannerLoaded = CallActivity.levelPlayBannerLoaded = CallActivity.nativeAdLoaded = CallActivity.interstitialMediated = false;
    }

    private ActivityController<CallEndAlert> open(boolean livetalk) {
        // The extras describe a 42-second call, which is why the summary is expected to read
        // "Duration: 42 seconds"; the boolean extra selects a live-talk call.
        Intent intent = new Intent().putExtra("time", "42").putExtra("disconnected_msg", "Call ended")
                .putExtra("remoteClientId", "vv7").putExtra("remoteName", "Ann").putExtra("remoteLocation", "Paris")
                .putExtra("remotePicture", "default_avatar").putExtra("com.tinybyte.tartc.livetalk", livetalk);
        // setup() runs create, start and resume before returning, so the views are already filled
        // when the controller comes back.
        return Robolectric.buildActivity(CallEndAlert.class, intent).setup();
    }

    private static void idle() {
        // Runs every task already queued on the main looper, such as work a dialog button posts,
        // without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void showsCallSummaryTakesFeedbackAndContinues() {
        CallEndAlert a = open(false).get();
        assertEquals("Ann", text(a, R.id.a0));
        // The location and the duration line share one view, separated by a newline.
        assertEquals("Paris\nDuration: 42 seconds", text(a, R.id.Z));
        assertEquals("Call ended", text(a, R.id.x));
        assertEquals(View.VISIBLE, a.findViewById(R.id.D).getVisibility());
        assertEquals("Did you have fun with Ann?", text(a, R.id.c0));

        ((ViewGroup) a.findViewById(R.id.U)).getChildAt(0).performClick();
        // Tapping the first child of U replaces the prompt with a thank-you and makes U INVISIBLE
        // rather than GONE, so the layout keeps its space.
        assertEquals("Thanks for your feedback!", text(a, R.id.c0));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.U).getVisibility());

        // Outside a live-talk call, Continue (view n) is enabled at once and finishes the screen.
        assertTrue(a.findViewById(R.id.n).isEnabled());
        a.findViewById(R.id.n).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void liveTalkCallLocksContinueAndCountsTheCall() {
        // The large bound keeps the countdown running through the whole polling loop, so Continue
        // stays locked; the last line of the test sets it back to 10 for later tests.
        Global.randomMaxEndCallToContinue = 1_000_000;
        CallEndAlert a = open(true).get();
        Button cont = a.findViewById(R.id.n);
        // Polls in 10 ms steps for at most 100 rounds and stops early once the button is disabled.
        for (int i = 0; i < 100 && cont.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertFalse(cont.isEnabled());
        assertTrue(cont.getText().toString().startsWith("Continue in "));
        // A live-talk call adds one to the lifetime call count in the default shared preferences,
        // starting here from 0.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getLong("totalLifetimeCalls", 0));
        // While Continue is locked, the first back press is absorbed and only the second one
        // finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Global.randomMaxEndCallToContinue = 10;
    }

    private static AlertDialog pick(int item, boolean submit) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative item skips the list click, so submitting then tests the dialog with no reason
        // chosen.
        if (item >= 0) dialog.getListView().performItemClick(null, item, item);
        if (submit) {
            // The positive button's handler may post work, so the looper is idled right after the
            // click.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return dialog;
    }

    @Test
    public void reportNeedsAReasonAndStoresTheReportedUser() {
        CallEndAlert a = open(false).get();
        a.findViewById(R.id.H).performClick();
        // Submitting item 0 opens a second dialog; submitting that one with nothing picked stores
        // no report.
        pick(0, true);
        pick(-1, true);
        assertNull(Global.reportedUser);

        a.findViewById(R.id.H).performClick();
        // Picking item 1 without submitting, then item 0, shows that only the submitted choice
        // moves on. The stored value joins the intent's remote client id with a number, here 3
        // after item 2 is chosen in the second dialog.
        pick(1, false);
        pick(0, true);
        pick(2, true);
        assertEquals("vv7,3", Global.reportedUser);
    }

    @Test
    public void interstitialCoversScreenThenRestoresIt() {
        Global.showAdmobAds = true;
        final FullScreenContentCallback[] callback = new FullScreenContentCallback[1];
        final Activity[] shownIn = new Activity[1];
        // This InterstitialAd shows nothing: it records the callback and the activity it was shown
        // in, and its response info names the IronSource mediation adapter, which is what makes
        // interstitialMediated true.
        CallActivity.admobInterstitial = new InterstitialAd() {
            public ResponseInfo getResponseInfo() {
                return () -> "com.google.ads.mediation.ironsource.IronSourceMediationAdapter";
            }

            public void setFullScreenContentCallback(FullScreenContentCallback c) {
                callback[0] = c;
            }

            public void show(Activity activity) {
                shownIn[0] = activity;
            }
        };
        ActivityController<CallEndAlert> controller = open(false);
        CallEndAlert a = controller.get();
        // While an interstitial is pending, view k is visible and back presses are ignored.
        assertEquals(View.VISIBLE, a.findViewById(R.id.k).getVisibility());
        a.onBackPressed();
        assertFalse(a.isFinishing());

        // Advancing the clock by 1.5 s lets the delayed show call fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(a, shownIn[0]);
        assertTrue(CallActivity.interstitialMediated);
        // Dismissing the ad clears the static interstitial. The pause and resume pair then hides k
        // and shows the action bar again, after which back finishes the screen.
        callback[0].onAdDismissedFullScreenContent();
        assertNull(CallActivity.admobInterstitial);
        controller.pause().resume();
        assertEquals(View.GONE, a.findViewById(R.id.k).getVisibility());
        assertTrue(a.getSupportActionBar().isShowing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void destroyReleasesOnlyTheAttachedBanner() {
        // Both banners are flagged as loaded, but only the AdMob view is placed into container M
        // when the screen opens. Destroy has to release that banner and clear its flag while
        // leaving the LevelPlay banner and its flag as they were.
        CallActivity.admobBannerLoaded = CallActivity.levelPlayBannerLoaded = true;
        AdView admob = new AdView(RuntimeEnvironment.getApplication());
        CallActivity.admobBanner = admob;
        LevelPlayBannerAdView levelPlay = new LevelPlayBannerAdView(admob.getContext(), "unit", null);
        CallActivity.levelPlayBanner = levelPlay;
        ActivityController<CallEndAlert> controller = open(false);
        assertSame(controller.get().findViewById(R.id.M), admob.getParent());
        controller.destroy();
        assertNull(CallActivity.admobBanner);
        assertFalse(CallActivity.admobBannerLoaded);
        assertSame(levelPlay, CallActivity.levelPlayBanner);
        assertTrue(CallActivity.levelPlayBannerLoaded);
    }
}
