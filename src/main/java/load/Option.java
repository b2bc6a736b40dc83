package load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

/**
 * A class for describing an immutable option with a unique key and a default value for situations
 * where a default value exists if no other value is provided.
 *
 * @see Options
 * @param <T> The type of the value of the option.
 */
public final class Option<T> {
  /**
   * Adds nothing to the digest. Options built by keyOnly or withDefault therefore never change a
   * disk cache key.
   */
  private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
    @Override
    public void update(
        @NonNull byte[] keyBytes,
        @NonNull Object value,
        @NonNull MessageDigest messageDigest) {
      // Do nothing.
    }
  };

  private final String keyString;
  @Nullable private final T value;
  private final Updater<T> updater;
  /**
   * Filled in lazily by getKeyBytes. Volatile so other threads see the finished array.
   */
  private volatile byte[] keyBytes;

  /**
   * Returns a new option for the given key string with the given default value and the given {@link
   * Updater} to update cache keys when using this option.
   *
   * @param key The unique key.
   * @param defaultValue The default value to return from {@link Options#get(Option)}} if no other
   * value has been provided.
   * @param updater The {@link Updater} to use.
   * @param <T> The type of the value.
   */
  @NonNull
  public static <T> Option<T> create(@NonNull String key, @Nullable T defaultValue,
      @NonNull Updater<T> updater) {
    return new Option<>(key, defaultValue, updater);
  }

  private Option(
      @NonNull String key,
      @Nullable T defaultValue,
      @NonNull
          Updater<T> updater) {
    // An empty key is rejected because equals and hashCode depend only on the key string.
    this.keyString = Preconditions.checkNotEmpty(key);
    this.value = defaultValue;
    this.updater = Preconditions.checkNotNull(updater);
  }

  @NonNull
  private static <T> Updater<T> getDefaultUpdater() {
    // This unchecked cast holds because EMPTY_UPDATER never reads its value.
    return (Updater<T>) EMPTY_UPDATER;
  }

  /** Updates the given digest with this option's key bytes and the given value. */
  public void updateDiskCacheKey(@NonNull T value, @NonNull MessageDigest messageDigest) {
    // The updater gets the key bytes and the value together, so it decides how both reach the
    // digest.
    updater.update(getKeyBytes(), value, messageDigest);
  }

  @NonNull
  private byte[] getKeyBytes() {
    // Two threads may both encode at the same time. Each gets equal bytes, so the later write is
    // harmless.
    if (keyBytes == null) {
      keyBytes = keyString.getBytes(Key2.CHARSET_UTF8);
    }
    return keyBytes;
  }

  /** Returns a new option for the given key string with a null default value. */
  @NonNull
  public static <T> Option<T> keyOnly(@NonNull String key) {
    return new Option<>(key, null, Option.<T>getDefaultUpdater());
  }

  /** Returns a new option for the given key string with the given default value. */
  @NonNull
  public static <T> Option<T> withDefault(@NonNull String key, @NonNull T defaultValue) {
    return new Option<>(key, defaultValue, Option.<T>getDefaultUpdater());
  }

  /** Returns the default value for the option, or null if not default is provided. */
  @Nullable
  public T getDefaultValue() {
    return value;
  }

  /**
   * Only the key counts. Two options with the same key are one option in Options, whatever their
   * default value or updater.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof Option) {
      Option<?> other = (Option<?>) o;
      return keyString.equals(other.keyString);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return keyString.hashCode();
  }

  @Override
  public String toString() {
    return "Option{"
        + "key='"
        + keyString
        + '\''
        + '}';
  }

  /** An interface for interacting with the byte key of an option. */
  public interface Updater<T> {
    /**
     * Updates the disk cache key with information from the given value.
     *
     * @param keyBytes The byte[] for the {@link Option}'s unique key.
     * @param value The value to update the disk cache key with.
     * @param messageDigest The message digest for the disk cache key.
     */
    void update(@NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
  }
}
