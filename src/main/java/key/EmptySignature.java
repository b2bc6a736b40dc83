package key;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import load.Key2;

/**
 * A key that adds nothing to the disk cache key.
 */
public final class EmptySignature implements Key2 {
    /**
     * There is a single instance and no equals override, so equality is identity.
     */
    private static final EmptySignature instance = new EmptySignature();

    private EmptySignature() {
    }

    @NonNull
    public static EmptySignature getInstance() {
        return instance;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
