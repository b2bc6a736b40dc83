package host;

import android.content.Intent;

import com.nortavo.videocalling.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.SocialHubServer;

/**
 * Starts the app as a phone does (README "Start"): the application and its launcher screen, with
 * the backend replacement running and prosody from .ci/prosody-start, then prints what the screen
 * shows. Not a test: surefire runs it only when named with -Dtest=host.Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launcher() throws Exception {
        SocialHubServer server = Phone.startBackend();
        try {
            Phone.boot(RuntimeEnvironment.getApplication());
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            long end = System.currentTimeMillis() + 2000;
            Phone.waitFor(() -> System.currentTimeMillis() > end);
            System.out.println("== " + activity.getClass().getName() + "\n" + Phone.screen(activity));
        } finally {
            Phone.stopBackend(server);
        }
    }
}
