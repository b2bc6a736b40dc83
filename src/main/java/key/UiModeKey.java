/*
 * Extends the package-version key from PackageKeyCache with the night-mode bits of the current
 * configuration, so two keys differ when either the app version or day/night mode differs. The
 * disk cache digest is built from the wrapped key's bytes first, then the mode.
 */
package key;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import load.Key2;

/**
 * A key that wraps an existing key and adds the night mode bits of the application's current
 * {@link android.content.res.Configuration} to the disk cache key.
 */
public final class UiModeKey implements Key2 {
    private final int uiMode;
    private final Key2 key;

    private UiModeKey(int uiMode, Key2 key) {
        this.uiMode = uiMode;
        this.key = key;
    }

    @NonNull
    public static Key2 create(@NonNull Context context) {
        Key2 key = PackageKeyCache.get(context);
        // The mask clears every other uiMode bit, such as the UI type, so only a night-mode change
        // alters this key.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeKey(uiMode, key);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        key.updateDiskCacheKey(messageDigest);
        // Integer.SIZE / Byte.SIZE is 32 / 8 = 4, so the mode is added as four bytes in
        // ByteBuffer's default big-endian order.
        messageDigest.update(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UiModeKey) {
            UiModeKey other = (UiModeKey) o;
            return uiMode == other.uiMode && key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(key, uiMode);
    }
}
