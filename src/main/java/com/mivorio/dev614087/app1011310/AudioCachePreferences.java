/*
 * Reports whether external storage is mounted for writing by comparing its current state with
 * MEDIA_MOUNTED; any other state, read-only included, gives false.
 */
package com.mivorio.dev614087.app1011310;

import android.os.Environment;

/**
 * Storage settings of the download cache.
 */
public final class AudioCachePreferences {

    private AudioCachePreferences() {
    }

    /**
     * @return true when the external storage that holds the cache directory is mounted writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
