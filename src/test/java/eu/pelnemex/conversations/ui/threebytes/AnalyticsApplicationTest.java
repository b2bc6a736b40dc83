/*
 * Checks the application's ad handling while the process is foregrounded through one activity: ads
 * are enabled, but no ad is ready, so each showAdIfAvailable call invokes its listener at once.
 * The test then stops the activity so the process lifecycle is back in the background for the next
 * test.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsApplicationTest {

    @Test
    public void foregroundLoadsNoAdAndTheListenerIsCalledAtOnce() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Robolectric does not run the initializer provider by itself, and ProcessLifecycleOwner
        // reports no states without it.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        app.setAdsEnabled(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Idling dispatches the posted lifecycle events, so the process state reads RESUMED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        assertFalse(app.isAdReady());

        // A one-element array lets the lambdas count calls; each call without a ready ad must add
        // exactly 1.
        int[] closed = {0};
        app.showAdIfAvailable(controller.get(), () -> closed[0]++);
        assertEquals(1, closed[0]);
        shadowOf(Looper.getMainLooper()).idle();
        app.setAdsEnabled(false);
        app.showAdIfAvailable(controller.get(), () -> closed[0]++);
        assertEquals(2, closed[0]);
        assertFalse(app.isAdReady());
        // The process goes back to the background, as it is when the next test's application starts.
        controller.pause().stop().destroy();
        // ProcessLifecycleOwner reports the stop only after a short delay, so the clock is
        // advanced a second before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
    }
}
