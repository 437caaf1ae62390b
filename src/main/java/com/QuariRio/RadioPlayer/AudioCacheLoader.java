/*
 * Each request runs on the IntentService's single worker thread, one after another, so parsing
 * stays off the main thread. FILENAME names both the file under getFileStreamPath and the registry
 * key, so the saver and the readers find a map by the same name.
 */
package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a playlist's cache map from its file in the app's files into AudioCacheService's
 * registry, and reports LOADED, FILE_NOT_FOUND or ERROR (extras FILENAME and MERGE_AND_DELETE)
 * by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND unless the file exists; then it becomes LOADED on a good read, or
        // ERROR when reading or JSON parsing throws.
        String action = "com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // putCache runs only after read returns, so a file that fails to parse leaves the
                // registry unchanged by this request.
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
                action = "com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", filename);
        // The request's flag is echoed back unread, false when absent.
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
