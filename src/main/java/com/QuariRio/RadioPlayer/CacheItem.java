package com.QuariRio.RadioPlayer;

/**
 * One entry of an AudioCacheMap: the state of a track's download or playback, its progress (the
 * screens zero it when they reset the track), the name of its file under the cache directory and
 * whether that file is kept for offline use.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    public String path = "";
    public boolean saved;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
