/*
 * Keeps a static registry from cache filenames to AudioCacheMap instances plus one current map,
 * and coordinates helper services that download files (FileDownloader), write maps
 * (AudioCacheSaver), read maps (AudioCacheLoader) and record downloads in a non-current map
 * (AudioCacheUpdater). Requests come in through bound calls to the public methods or through start
 * intents in onStartCommand. The helpers answer with local broadcasts, which four inner receivers
 * registered in onCreate turn into item-state updates on the current map and AudioCache broadcasts
 * for the rest of the app. activeCount and queuedUrls track downloads in flight: the foreground
 * notification stays up while activeCount is above zero, and when it falls to zero the current map
 * is saved if lastChangeTime is newer than lastSaveTime. loadingFile, savingFile and pendingFile
 * keep one load and one save per file from being started twice.
 */
package com.QuariRio.RadioPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ServiceHolder so onBind can return this instance inside a ServiceBinder, and bound
 * callers then use the public methods directly.
 */
public class AudioCacheService extends Service implements ServiceHolder {

    /**
     * Static, so every instance and any class calling putCache/getCache sees the same maps; this
     * is how a map handed to the saver, or produced for the loader, is found again by its cache
     * filename. It stays null until the first putCache with a non-empty key.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null or empty key is ignored; a null map removes the entry instead of storing it, which
     * matters because ConcurrentHashMap rejects null values.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (caches == null)				// lazy
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (map != null)
                    caches.put(key, map);
                else
                    caches.remove(key);
            }
        }
    }
    /**
     * Returns null for a null or empty key, for an unknown key, and before anything was ever
     * stored.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0) {
            if (caches != null)
                return caches.get(key);
            else
                return null;
        } else
            return null;
    }

    /**
     * Gets every status change after the STATUS_CHANGE broadcast has gone out; while null, only
     * the broadcast is sent.
     */
    private ServiceHolder.AudioCacheCallback listener;
    /**
     * Cache filename that cacheMap belongs to; empty means nothing has been opened yet, which
     * openCache handles separately. download sends it with each request so replies can be matched
     * to the map that was current then.
     */
    private String currentFile = "";
    /**
     * Set by loadFile so a second request for the same file is dropped until a loader reply
     * (LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR) clears it.
     */
    private String loadingFile;
    /**
     * Set by startSave; saves of the same name are skipped while it is set, and saver replies are
     * acted on only when their filename equals it.
     */
    private String savingFile;
    /**
     * Together with lastSaveTime this is the dirty flag read by hasPendingChanges: a save is due
     * only when a change was stamped after the last confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;    // just saved
    /**
     * Number of downloads the foreground notification is held for; every decrement clamps it at 0
     * and calls stopForeground when it gets there.
     */
    private int activeCount;
    /**
     * In-process broadcast channel used both to receive helper replies and to publish AudioCache
     * events; it is assigned in onCreate, so none of the send helpers may run before that.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite the one notification instead of building
     * a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with a localized
     * message naming the path; it is attached to every map that becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted) {
            if (deleted)
                sendDeleted(key, path);
            else
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Initial map, created with the delete listener; onCreate adds statusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Stamps lastChangeTime on every status change, which is what later makes hasPendingChanges
     * true, then broadcasts STATUS_CHANGE with the key and calls the external listener.
     */
    private ServiceHolder.AudioCacheCallback statusListener = new ServiceHolder.AudioCacheCallback() {

        @Override
        public final void setStatus(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // send broadcast
            Intent broadcast = new Intent();
            broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, so receivers have to map it back with
            // CacheState.valueOf; renaming a constant changes what they receive.
            broadcast.putExtra("com.QuariRio.RadioPlayer.extra.STATUS", status.name());
            broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            // call listener
            if (listener != null)
                listener.setStatus(key, status);
        }
    };
    /**
     * Each of the four receivers is created and registered in onCreate only while null, and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Filename whose load waits for the running save; every saver reply for savingFile starts it
     * and empties it, and loadFile empties it when it starts that same file directly.
     */
    private String pendingFile = "";
    /**
     * URLs this service is tracking downloads for; they decide whether a finished, cancelled or
     * failed download releases activeCount, and they make download() return early for a repeat
     * request. The set is replaced by null whenever it becomes empty.
     */
    private Set<String> queuedUrls;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Records in the private "AudioCacheService" preferences that this cache file should not be
     * loaded again; requestLoad reads the same "notfound_" + filename key and skips such files.
     * apply() writes asynchronously, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before AudioCacheSaver starts, because the intent
     * carries only the filename. ContextCompat uses startForegroundService on API 26 and later and
     * plain startService before that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", filename);
            // Set before the service starts, so a repeated call during the save is caught by the
            // check above.
            savingFile = filename;

            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves cacheMap under currentFile only when something changed after the last confirmed save;
     * startSave itself rejects an empty currentFile.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            final long ts = System.currentTimeMillis();

            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Makes the map registered for filename current. If none is registered, a new empty map
     * becomes current, is registered, and loadFile asks the loader for its contents; the loader's
     * LOADED reply for the current file calls this again with retrievePending true, and then the
     * registered entry is found. With retrievePending true and a different registered map, the
     * previous current map's items are merged into it so work done before the switch is kept.
     */
    private void switchCache(String filename, boolean retrievePending) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // create new map
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;

            putCache(filename, cacheMap);

            loadFile(filename);
        } else {
            // set map
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            // new map might contain already downloaded files -> merge with previous
            if (retrievePending && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // currentFile changes only after cacheMap already points at the new map.
        currentFile = filename;
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, for failures that are not tied to a
     * named item.
     */
    final void sendError() {
        // send broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR broadcast with a readable message and the key it concerns; used by the delete paths.
     */
    final void sendErrorMessage(String from, String error) {
        // send broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILE", from);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Pairs the source URL (FROM_URI) with the local file (TO_PATH) that now holds it.
     */
    final void sendDownloaded(final String key, final String path) {
        // send broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", key);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the FILENAME extra for the key, as loader and saver cancellations do.
     */
    final void sendCancelled(final String key) {
        // send broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void sendDeleted(final String key, final String path) {
        // send broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", key);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after the current map was replaced by a loaded one or had another file merged in.
     */
    final void sendLoaded(final String key) {
        // send broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading; null or empty names are
     * ignored. For example, loadFile("a") called twice before any reply starts one loader. A load
     * waiting in pendingFile for the same file is cleared because it is now running.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", filename);
                loadingFile = filename;

                startService(intent);

                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * lastChangeTime is stamped by statusListener and after loads, lastSaveTime only on a
     * confirmed save; both start at 0, so a fresh service has nothing pending until its first
     * change.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Plain download: no overwrite, no autoplay, no follow-up intent.
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, already cached with its file present, or a
     * FileDownloader request was started; returns false when there is no map, the URL is null or
     * empty, or there is no network connection. The notification is shown before any of these
     * checks and taken down again on every path that starts no download.
     */
    public final boolean download(String url, boolean overwrite, boolean saveForOffline, PendingIntent autoplayIntent) {
        // A URL that is already queued returns true without touching activeCount, so one download
        // is counted once however often it is requested.
        if (isQueued(url)) {
            return true;
        }

        final Notification notification = getNotificationBuilder().setContentText("").build();

        // activeCount is incremented before any early return. The ALREADY_IN_CACHE path and the
        // paths that start no download give the count back and leave the foreground when it is 0.
        activeCount++;

        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0) {
            // A cached entry is reused only while its file still exists on disk; if the file is
            // gone the code falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);

                    // send broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", url);
                    broadcast.putExtra("com.QuariRio.RadioPlayer.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // With no connection nothing is queued, and the count taken above is released at the
            // end of the method.
            if (NetworkState.isConnected()) {

                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

                // create dir
                final File file = new File(cacheMap.getDirectory());
                // The result is not checked; mkdirs also returns false when the directory already
                // exists.
                file.mkdirs();

                // download
                final String filename = cacheMap.makeFilename(url);
                cacheMap.setFilename(url, filename);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", url);
                intent.putExtra("com.QuariRio.RadioPlayer.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.QuariRio.RadioPlayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", saveForOffline);
                // The current cache filename goes out with the request and comes back in every
                // FileDownloader broadcast, which is how FileDownloaderReceiver tells whether a
                // reply belongs to the map that is current now.
                intent.putExtra("com.QuariRio.RadioPlayer.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.QuariRio.RadioPlayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.QuariRio.RadioPlayer.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.QuariRio.RadioPlayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // Queued only after the service start, so from here on a repeat request returns
                // early at the top.
                queueUrl(url);

                return true;
            }
        }
        // Reached when there is no map, the URL is null or empty, or the device is offline; the
        // increment above is given back here.
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Nothing happens when filename is already current. When no file is open yet, the current
     * map's items are carried into the target through switchCache(filename, true). Otherwise the
     * current map is registered and saved under its old name, then the target becomes current
     * without merging. filename must not be null.
     */
    public final void openCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                // nothing open yet -> switch and keep the current items
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // save current
                putCache(currentFile, cacheMap);
                // cacheMap still holds the old map at this point, so this save has to come before
                // switchCache.
                saveCacheFile(currentFile);
            }

            switchCache(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE, so that
     * AudioCacheLoaderReceiver merges it into the current map and then removes it. Files already
     * marked by markNotFound and the current file are skipped; a null key throws.
     */
    public final void requestLoad(String key) {
        if (key.length() > 0) {
            final boolean isNotFound;

            if (key.length() > 0) {
                final SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null)
                    isNotFound = sp.getBoolean("notfound_" + key, false);
                else
                    isNotFound = false;
            } else
                isNotFound = false;

            if (!isNotFound && !key.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", key);
                intent.putExtra("com.QuariRio.RadioPlayer.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Always writes cacheMap, whatever name is passed in; startSave registers it under that name.
     */
    private void saveCacheFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Handles the saver's three outcomes for the file in savingFile and ignores replies for any
     * other file. Each outcome empties savingFile and then starts any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime; after a cancelled or failed save
                    // hasPendingChanges stays true, so the next trigger tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // send broadcast
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // send broadcast
                    sendCancelled(key);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // send broadcast
                    sendError();

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE (sent by requestLoad), the map loaded for
     * another file takes in the current map's items, replaces it under currentFile, and the other
     * file is deleted, marked not found and dropped from the registry. Without the flag, a load of
     * the current file makes the registered map current. Load failures are reported only for plain
     * loads of loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // merge & delete or switch cache?
                    if (intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.MERGE_AND_DELETE", false)) {
                        boolean doNotify = false;
                        if (!key.equals(currentFile)) {
                            // get new cache item
                            AudioCacheMap newMap = getCache(key);
                            if (newMap != null) {
                                // assign current listeners
                                newMap.deleteListener = mapListener;
                                newMap.statusListener = statusListener;

                                // merge with current if not already switched
                                if (newMap != cacheMap && cacheMap != null) {
                                    // Direction of the merge: the current map's items go into
                                    // newMap, which then replaces it. For example, if the current
                                    // map holds A and the other file holds B, the current file's
                                    // map afterwards holds both A and B.
                                    newMap.merge(cacheMap);
                                }

                                // put current map as new cached map
                                cacheMap = newMap;
                                // Registered under the current filename, so the next save of
                                // currentFile writes the combined map.
                                putCache(currentFile, cacheMap);

                                // delete unused file
                                final File removeFile = getFileStreamPath(key);
                                final String removePath = removeFile.getAbsolutePath();
                                if (removeFile.exists()) {
                                    // delete file async
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(removePath);
                                }

                                // mark the file as not found
                                markNotFound(AudioCacheService.this,key);

                                // drop item from cache
                                if (caches != null)
                                    caches.remove(key);

                                doNotify = true;
                            }
                        }
                        if (doNotify) {
                            // Stamped so the merged map counts as unsaved for the next
                            // saveCurrentCache.
                            lastChangeTime = System.currentTimeMillis();

                            // send broadcast
                            sendLoaded(key);
                        }
                    } else if (key.equals(currentFile)) {
                        // retrievePending true merges the items of the map that was current while
                        // loading into the loaded one.
                        switchCache(key, true);

                        if (key.equals(pendingFile))
                            pendingFile = "";

                        // Stamped so the switch counts as an unsaved change for the next
                        // saveCurrentCache.
                        lastChangeTime = System.currentTimeMillis();

                        // send broadcast
                        sendLoaded(key);

                        // Clearing loadingFile lets the same file be loaded again later.
                        loadingFile = "";
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    // send broadcast
                    sendCancelled(key);

                    loadingFile = "";
                }
            } else if ("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.MERGE_AND_DELETE", false);

                // A missing file during a merge request is marked not found so requestLoad skips
                // it from now on; for a plain load, only the failure of loadingFile is reported.
                // markNotFound ignores a null key.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,key);
                } else if (key != null && key.equals(loadingFile)) {
                    // send broadcast
                    sendError();

                    loadingFile = "";
                }
            } else if ("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.MERGE_AND_DELETE", false);

                // Errors from merge requests are not reported; only a failed plain load of
                // loadingFile sends an ERROR broadcast.
                if (!mergeAndDelete && key != null && key.equals(loadingFile)) {
                    // send broadcast
                    sendError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Lazily builds the notification on the "audio_cache" channel created in onCreate; it is
     * ongoing and alerts once, so progress updates replace it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends CANCEL to FileDownloader only for items that are QUEUED or DOWNLOADING in the current
     * map. The result arrives later as a FileDownloader CANCELLED broadcast, which releases
     * activeCount.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent i = new Intent("com.QuariRio.RadioPlayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", key);
                i.putExtra("com.QuariRio.RadioPlayer.extra.TIMESTAMP", System.currentTimeMillis());

                i.putExtra("com.QuariRio.RadioPlayer.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(i);
            }
        }
    }

    /**
     * Returns true whenever key is cached in the current map and the network is connected, even
     * though the file is deleted asynchronously afterwards; otherwise returns false. The item is
     * reset to unsaved and READY when the file is already gone or its deletion succeeds.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // Success resets the item and broadcasts DELETED; failure sends a
                            // localized message naming the path.
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFinished(boolean success) {
                                    if (success) {
                                        cacheMap.setSaved(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);

                                        // send broadcast
                                        sendDeleted(key, path);
                                    } else {
                                        // send broadcast
                                        sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDeleteTask.execute(path);
                        } else {
                            cacheMap.setSaved(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, as after onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Both this and isCached answer false when there is no current map.
     */
    public final boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        else
            return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else
            return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        else
            return "";
    }

    /**
     * The setters below pass straight through to the current map and are ignored when it is null.
     */
    public final void setProgress2(final String key, int value) {
        if (cacheMap != null)
            cacheMap.setProgress(key, value);
    }

    public final void setStatus(final String key, CacheItem.CacheState value) {
        if (cacheMap != null)
            cacheMap.setStatus(key, value);
    }

    public final void setSaved(final String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setSaved(key, value);
    }

    /**
     * An ArraySet keeps one entry per URL, so queueing a URL again, as the DOWNLOADING reply does,
     * changes nothing.
     */
    private void queueUrl(String url) {
        if (queuedUrls == null)
            queuedUrls = new android.support.v4.util.ArraySet<>();
        queuedUrls.add(url);
    }

    /**
     * Safe to call while the set is null.
     */
    final boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * isCurrent says whether a reply belongs to the map that is current now, judged by the cache
     * filename sent with the request; replies for other maps still update the current map when it
     * contains the URL. Counted downloads that finish, are cancelled or fail decrement
     * activeCount, and the last one saves the current map if it changed and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a" was current that finishes after
            // openCache("b") carries "a", so isCurrent is false.
            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.QuariRio.RadioPlayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
                    final String path = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    // Queued here as well, so a later download() of the same URL returns early
                    // while this one runs.
                    queueUrl(url);

                    // send broadcast
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", url);
                    broadcast.putExtra("com.QuariRio.RadioPlayer.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.QuariRio.RadioPlayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        final String path = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.TO_PATH");
                        cacheMap.setSaved(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent is sent only when the AUTOPLAY flag came back set; a
                        // PendingIntent that was cancelled is ignored.
                        if (intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // wasCounted has to be worked out before the URL leaves queuedUrls below.
                        boolean wasCounted = isCurrent || isQueued(url);

                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        // send broadcast
                        sendDownloaded(url, path);

                        // Once the last counted download is done, the current map is saved before
                        // the notification is removed.
                        if (wasCounted) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                // save current
                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                    // For a reply that belongs to another cache file, AudioCacheUpdater is started
                    // to record the download in that file. It gets every extra of the downloader's
                    // intent, including AUTOPLAY and AUTOPLAY_INTENT, plus the cache filename, key
                    // and path; its reply comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updatePlaylistIntent = new Intent("com.QuariRio.RadioPlayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updatePlaylistIntent.putExtras(intent.getExtras());
                            }
                            updatePlaylistIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updatePlaylistIntent.putExtra("com.QuariRio.RadioPlayer.extra.KEY", url);
                            updatePlaylistIntent.putExtra("com.QuariRio.RadioPlayer.extra.PATH", path);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updatePlaylistIntent);
                        }
                    }
                }

            } else if ("com.QuariRio.RadioPlayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
                    final long progress = intent.getLongExtra("com.QuariRio.RadioPlayer.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.QuariRio.RadioPlayer.extra.TOTAL_BYTES", 0L);
                    final String filename;

                    final String filepath = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.TO_PATH");
                    if (filepath != null) {
                        // The notification shows the part after the last '/', or after the last
                        // '\\' when there is none; for example "/files/audio_cache/x.mp3" shows
                        // "x.mp3".
                        int posSep = filepath.lastIndexOf('/');
                        if (posSep < 0)
                            posSep = filepath.lastIndexOf('\\');
                        if (posSep >= 0)
                            filename = filepath.substring(posSep + 1);
                        else
                            filename = filepath;
                    } else
                        filename = "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.QuariRio.RadioPlayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FROM_URI");
                // A URL that is only queued is accepted too, so its count is released even when
                // the current map has no item for it; the status is set only when the map does.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url) || isQueued(url))) {
                    if (isCurrent || cacheMap.contains(url))
                        cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);

                    boolean wasCounted = isCurrent || isQueued(url);

                    if (wasCounted) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // save current
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FROM_URI");
                // Accepted on the same terms as CANCELLED; the status is set only when the current
                // map has the item.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url) || isQueued(url))) {
                    if (isCurrent || cacheMap.contains(url))
                        cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                    final String error = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                    // send error
                    if (error != null && error.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.QuariRio.RadioPlayer.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.QuariRio.RadioPlayer.extra.FILE", error);
                        broadcastManager.sendBroadcast(broadcast);
                    } else
                        sendError();

                    boolean wasCounted = isCurrent || isQueued(url);

                    // Releases the count exactly as CANCELLED does; the last counted download
                    // saves the current map and leaves the foreground.
                    if (wasCounted) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // save current
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater after it recorded a download in a non-current cache
     * file. SAVED always sends DOWNLOADED and sends the autoplay intent when flagged, but releases
     * activeCount only while the key is still queued. CANCELLED and ERROR only release a key that
     * is still queued and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.PATH");

                    if (intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        // send broadcast
                        sendDownloaded(key, path);

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // save current
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    } else {
                        // send broadcast
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;

                        // save current
                        saveCurrentCache();

                        stopForeground(true);
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }

                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;

                        // save current
                        saveCurrentCache();

                        stopForeground(true);
                    }
                }

            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up the broadcast manager, network monitoring, the shared cache directory under the
     * app's files directory, and the notification channel on API 26 and later, where notifications
     * need a channel. It then gives the current map statusListener and registers the four
     * receivers. Registering the saver and loader receivers empties savingFile and loadingFile, so
     * no leftover value blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, and no badge, lights or vibration.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or the shared EMPTY map is replaced with a new one, so statusListener is
        // never set on the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // file downloader broadcasts
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.QuariRio.RadioPlayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.QuariRio.RadioPlayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.QuariRio.RadioPlayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.QuariRio.RadioPlayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // cache saver broadcasts
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.QuariRio.RadioPlayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        // cache loader broadcasts
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.QuariRio.RadioPlayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // cache updater broadcasts
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.QuariRio.RadioPlayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFile when no filename is given. Returns START_NOT_STICKY, so the system
     * does not restart the service after killing it; the intent and its action must not be null
     * here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (action.equals("com.QuariRio.RadioPlayer.AudioCache.action.START")) {
        }  else if (action.equals("com.QuariRio.RadioPlayer.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
            if (key == null || key.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    key = currentFile;

            // For example, with ONLY_IF_CHANGED true and lastChangeTime not after lastSaveTime,
            // nothing is saved; with the flag false the save is always requested, though startSave
            // still rejects an empty name or a save already running for it.
            if (!intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
                saveCacheFile(key);
        } else if (action.equals("com.QuariRio.RadioPlayer.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFile != null && currentFile.length() > 0)
                    key = currentFile;
            }

            loadFile(key);
        } else if (action.equals("com.QuariRio.RadioPlayer.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FROM_URI"),
                    intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.QuariRio.RadioPlayer.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.FROM_URI");
            deleteCached(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first, then saves the current map if it changed, detaches the
     * listeners and drops cacheMap. The saver's reply to that last save is no longer received
     * here.
     */
    @Override
    public void onDestroy() {

        // unregister downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        // unregister loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        // unregister updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save current
        saveCurrentCache();

        // The map can stay in the static registry after the service is gone, so its listeners are
        // cleared to keep it from calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
}
