/*
 * Stores one value per Option, and Option equality uses only its key string, so two Option objects
 * with the same key share one slot. Reads fall back to the option's default when nothing is
 * stored. Disk cache keys are built by feeding every stored entry through that option's own
 * updater, and equality and hashing come from the map contents.
 */
package load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.security.MessageDigest;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

/**
 * A class for storing Options for {@link ResourceDecoder}s and {@link ResourceEncoder}s.
 */
public final class Options implements Key2 {
  private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

  @SuppressWarnings("unchecked")
  private static <T> void updateEntry(
      @NonNull Option<T> option,
      @NonNull Object value,
      @NonNull MessageDigest md) {
    // This unchecked cast holds because put only stores a T under an Option<T>.
    option.updateDiskCacheKey((T) value, md);
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    // Entries are visited by map index. Options made with the default updater add nothing to the
    // digest.
    for (int i = 0; i < values.size(); i++) {
      Option<?> key = values.keyAt(i);
      Object value = values.valueAt(i);
      updateEntry(key, value, messageDigest);
    }
  }

  /**
   * Returns the value set for the given option, or the option's default value if none is set.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T get(@NonNull Option<T> option) {
    // containsKey is tested instead of checking get for null, so a stored value always takes
    // priority over the default.
    return values.containsKey(option)
        ? (T) values.get(option)
        : option.getDefaultValue();
  }

  public void putAll(@NonNull Options other) {
    values.putAll((SimpleArrayMap<? extends Option<?>, ?>) other.values);
  }

  @NonNull
  public <T> Options put(@NonNull Option<T> option, @NonNull T t) {
    values.put(option, t);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{"
        + "values=" + values
        + '}';
  }
}
