/*
 * Checks how ShortcutBadger.getBadger chooses a launcher badger. It uses the activity that
 * Robolectric's package manager resolves for the home category, falls back to DefaultBadger when
 * there is none, and lets a Xiaomi manufacturer win over any launcher. Counts sent through the
 * chosen badger are read back from the broadcast intents Robolectric records for the application.
 */
package badge.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import badgers.DefaultBadger;
import badgers.FirstProbedBadger;
import badgers.XiaomiBadger;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShortcutBadgerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ShadowPackageManager pm;

  @Before
  public void setUp() {
    // getBadger keeps its result in the static field instance, as the assertSame below shows;
    // clearing it before each test stops a badger chosen in an earlier test from being returned.
    ReflectionHelpers.setStaticField(ShortcutBadger.class, "instance", null);
    pm = shadowOf(app.getPackageManager());
  }

  /**
   * Registers the activity with a MAIN filter carrying the given category plus DEFAULT, which is
   * what the package manager needs to resolve it for a home intent.
   */
  private void addActivity(ComponentName name, String category) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(category);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    pm.addActivityIfNotPresent(name);
    pm.addIntentFilterForActivity(name, filter);
  }

  /**
   * Takes the newest recorded broadcast; with none recorded, get(-1) throws
   * IndexOutOfBoundsException.
   */
  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  @Test
  public void homeLauncherPicksItsBadgerAndCountsReachIt() {
    addActivity(new ComponentName("org.adw.launcher", "org.adw.launcher.Home"), Intent.CATEGORY_HOME);
    ShortcutBadger badger = ShortcutBadger.getBadger(app);
    assertTrue(badger instanceof FirstProbedBadger);
    badger.updateBadgeCount(5);
    Intent intent = lastBroadcast();
    assertEquals("org.adw.launcher.counter.SEND", intent.getAction());
    assertEquals(5, intent.getIntExtra("COUNT", -1));
    assertEquals(app.getPackageName(), intent.getStringExtra("PNAME"));
    // CNAME names the app's launcher activity, and PNAME carries the package name.
    assertEquals("com.nortavo.videocalling.LoginActivity", intent.getStringExtra("CNAME"));
    badger.clearBadge();
    // clearBadge sends the same broadcast with COUNT 0.
    assertEquals(0, lastBroadcast().getIntExtra("COUNT", -1));
  }

  @Test
  public void noHomeFallsBackToDefaultBadger() {
    ShortcutBadger badger = ShortcutBadger.getBadger(app);
    assertTrue(badger instanceof DefaultBadger);
    assertSame(badger, ShortcutBadger.getBadger(app));
    badger.updateBadgeCount(3);
    Intent intent = lastBroadcast();
    assertEquals("android.intent.action.BADGE_COUNT_UPDATE", intent.getAction());
    assertEquals(3, intent.getIntExtra("badge_count", -1));
  }

  @Test
  public void xiaomiDeviceGetsXiaomiBadgerWhateverTheLauncher() {
    addActivity(new ComponentName("org.adw.launcher", "org.adw.launcher.Home"), Intent.CATEGORY_HOME);
    // The manufacturer is set after a known home launcher is registered, so the assertion shows
    // that the device check takes precedence over the launcher.
    ShadowBuild.setManufacturer("Xiaomi");
    assertTrue(ShortcutBadger.getBadger(app) instanceof XiaomiBadger);
  }
}
