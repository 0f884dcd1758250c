/*
 * Derives both cache switches from storage availability alone. Auto-download is therefore on
 * exactly when caching is, and both follow AudioCachePreferences.isStorageAvailable().
 */
package com.mivorio.dev614087.app1011310;

/**
 * Cache settings the playlist screens read. The app has no settings screen: caching is on, and
 * queued downloads are resumed, wherever the cache storage is available.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isCachingEnabled() {
        return AudioCachePreferences.isStorageAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return isCachingEnabled();
    }
}
