/*
 * A plain mutable record of one cached source, read and written directly through its public
 * fields. It holds a CacheStatus, the cached file's name, whether the file is kept, and a size.
 */
package com.mivorio.dev614087.app1011310;

/**
 * One entry of an AudioCacheMap: the state of one internet source in the cache.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item, which is what empty() returns, starts as NONE with an empty file name,
     * downloaded false and size 0.
     */
    public CacheStatus status = CacheStatus.NONE;
    // The name of the downloaded file within the cache directory.
    public String fileName = "";
    // True while the downloaded file is kept in the cache.
    public boolean downloaded;
    public int size;

    /**
     * @return a new item with no file, not downloaded, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
