package com.QuariRio.RadioPlayer;

/**
 * What a screen holds of the bound AudioCacheService; AudioCacheCallback hears each status change
 * of a cached item.
 */
public interface ServiceHolder {

    interface AudioCacheCallback {
        void setStatus(String key, CacheItem.CacheState status);
    }
}
