package load;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * An interface for uniquely identifying an object.
 */
public interface Key2 extends com.bumptech.glide.load.Key {
  /**
   * One fixed charset, so the same key string always gives the same digest bytes.
   */
  Charset CHARSET_UTF8 = Charset.forName("UTF-8");

  /**
   * Adds all uniquely identifying information to the given digest.
   */
  void updateDiskCacheKey(@NonNull MessageDigest messageDigest);

  /**
   * Keys are compared in memory as well as digested, so equal keys must also be equal here.
   */
  @Override
  boolean equals(Object o);
  @Override
  int hashCode();
}
