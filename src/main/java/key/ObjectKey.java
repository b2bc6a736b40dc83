package key;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

import load.Key2;

/**
 * A key implementation for objects.
 *
 * <p>Uses the hash and equality functions of the contained object, and the results of {@link
 * Object#toString()} to create a disk cache key.
 */
public final class ObjectKey implements Key2 {
    private final Object object;

    public ObjectKey(@NonNull Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The digest uses toString while equals and hashCode use the object, so toString must
        // differ wherever disk entries must differ.
        messageDigest.update(object.toString().getBytes(Key2.CHARSET_UTF8));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" + "object=" + object + '}';
    }
}
