package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the open one: the item KEY of the
 * map AUDIO_CACHE_FILENAME (from the registry, else from its file) gets the file PATH, is kept
 * for offline use and DOWNLOADED, and the map is written back. Reports SAVED or ERROR by local
 * broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts the updater with startForegroundService.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.QuariRio.RadioPlayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.KEY");
        final String path = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.PATH");
        String action = "com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.ERROR";
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.setFilename(key, new File(path).getName());
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            action = "com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
