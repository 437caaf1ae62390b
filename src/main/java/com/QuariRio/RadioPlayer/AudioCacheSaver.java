package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes a playlist's cache map, taken from AudioCacheService's registry by its file name, to that
 * file in the app's files, and reports SAVED or ERROR (extra FILENAME) by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts the saver with startForegroundService.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = "com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
