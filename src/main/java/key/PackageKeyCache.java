package key;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import load.Key2;

/**
 * Utility for caching versions of the given package.
 *
 * <p>This class caches a package specific key based on the current package version.
 *
 * <p>Note that this code doesn't ever clear entries for old package versions.
 */
public final class PackageKeyCache {
    /**
     * Keyed by package name and never cleared, so the first version seen lasts for the life of the
     * process.
     */
    private static final ConcurrentMap<String, Key2> cache = new ConcurrentHashMap<>();

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0 /*flags*/);
        } catch (PackageManager.NameNotFoundException e) {
            String packageName = context.getPackageName();
            return null;
        }
    }

    @NonNull
    private static String getVersionString(@Nullable PackageInfo packageInfo) {
        // An unknown package gets a random UUID, so keys made in different processes never match.
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    @NonNull
    public static Key2 get(@NonNull Context context) {
        String packageName = context.getPackageName();
        Key2 result = cache.get(packageName);
        if (result == null) {
            Key2 key = createKey(context);
            // Two threads may both build a key; putIfAbsent keeps the first one stored, and both
            // threads return it.
            result = cache.putIfAbsent(packageName, key);
            return result == null ? key : result;
        }
        return result;
    }

    @NonNull
    private static Key2 createKey(@NonNull Context context) {
        String versionString = getVersionString(getPackageInfo(context));
        return new ObjectKey(versionString);
    }
}
