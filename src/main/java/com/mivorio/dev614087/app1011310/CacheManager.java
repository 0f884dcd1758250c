package com.mivorio.dev614087.app1011310;

/**
 * A cache of downloaded items, such as AudioCacheService.
 */
public interface CacheManager {

    /**
     * Hears of every status change of a cached item.
     */
    interface StatusListener {
        /**
         * @param key    The key of the item, its internet source.
         * @param status The new status.
         */
        void onStatusChange(String key, CacheItem.CacheStatus status);
    }
}
