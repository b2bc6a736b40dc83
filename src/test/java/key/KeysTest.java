/*
 * Checks the cache keys built on load.Key2. ObjectKey and EmptySignature must compare and digest
 * as their input implies. Keys made from a package's version code or from the configuration's
 * night mode must differ between packages and between modes. A key's digest is taken by feeding it
 * into a fresh SHA-256 and finishing it.
 */
package key;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import java.security.MessageDigest;
import java.util.Arrays;
import load.Key2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
  /**
   * Returns the SHA-256 of whatever the key writes into the digest, so two keys can be compared
   * byte for byte.
   */
  private static byte[] digest(Key2 key) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    key.updateDiskCacheKey(md);
    return md.digest();
  }

  /**
   * Copies the app's configuration with only uiMode replaced, then builds a new context on it,
   * leaving the base context as it was.
   */
  private static Context withUiMode(Context base, int uiMode) {
    Configuration config = new Configuration(base.getResources().getConfiguration());
    config.uiMode = uiMode;
    return base.createConfigurationContext(config);
  }

  @Test
  public void objectKeyAndEmptySignature() throws Exception {
    assertEquals(new ObjectKey("a"), new ObjectKey("a"));
    assertNotEquals(new ObjectKey("a"), new ObjectKey("b"));
    // An ObjectKey of "a" must write exactly the UTF-8 bytes of "a", and EmptySignature must write
    // nothing at all.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("a".getBytes("UTF-8")),
        digest(new ObjectKey("a")));
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(),
        digest(EmptySignature.getInstance()));
    assertSame(EmptySignature.getInstance(), EmptySignature.getInstance());
    assertThrows(NullPointerException.class, () -> new ObjectKey(null));
  }

  @Test
  public void packageVersionAndNightModeMakeDifferentKeys() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = "other.pkg";
    info.versionCode = 7;
    shadowOf(app.getPackageManager()).installPackage(info);
    // Only getPackageName is overridden, so the cache is asked about the installed "other.pkg",
    // and its key must be the version code 7 as a string.
    Context other = new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return "other.pkg";
      }
    };
    assertEquals(new ObjectKey("7"), PackageKeyCache.get(other));
    assertNotEquals(PackageKeyCache.get(app), PackageKeyCache.get(other));
    assertSame(PackageKeyCache.get(app), PackageKeyCache.get(app));

    Key2 day = UiModeKey.create(withUiMode(app, Configuration.UI_MODE_NIGHT_NO));
    Key2 night = UiModeKey.create(withUiMode(app, Configuration.UI_MODE_NIGHT_YES));
    // Adding the car type bit to NIGHT_NO must give the same key as NIGHT_NO alone, so only the
    // night bits may count.
    assertEquals(day, UiModeKey.create(withUiMode(app, Configuration.UI_MODE_NIGHT_NO
        | Configuration.UI_MODE_TYPE_CAR)));
    assertNotEquals(day, night);
    assertFalse(Arrays.equals(digest(day), digest(night)));
  }
}
