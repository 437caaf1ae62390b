package com.QuariRio.RadioPlayer;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of one playlist: a CacheItem for each track url. Downloaded files lie in one directory
 * of the app's storage; an item holds its file name there. A file that an item gives up is
 * deleted and the deleteListener told. Screens read the map from other threads, so it is
 * concurrent.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static File directory = new File("audio_cache");

    /**
     * The directory that every map keeps its files in; AudioCacheService sets it when created.
     */
    static void setDirectory(File dir) {
        directory = dir;
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public DeleteListener deleteListener;
    public ServiceHolder.AudioCacheCallback statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public boolean isCached(String key) {
        final CacheItem item = find(key);
        return item != null && item.saved;
    }

    public CacheItem getItem(String key) {
        final CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        final CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.setStatus(key, state);
        }
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public String getDirectory() {
        return directory.getPath();
    }

    /**
     * The path of an item's file, or of a file name under the cache directory; "" for an item
     * with no file yet.
     */
    public String getPath(String key) {
        final CacheItem item = find(key);
        final String name = item != null ? item.path : key;
        return name == null || name.length() == 0 ? "" : new File(directory, name).getPath();
    }

    /**
     * A file name for the url that no file and no other item uses yet, e.g. track.mp3, track-1.mp3.
     */
    public String makeFilename(String url) {
        final String guessed = URLUtil.guessFileName(url, null, null);
        final int dot = guessed.lastIndexOf('.');
        final String base = dot > 0 ? guessed.substring(0, dot) : guessed;
        final String extension = dot > 0 ? guessed.substring(dot) : "";
        String name = guessed;
        for (int i = 1; new File(directory, name).exists() || isUsed(name); i++)
            name = base + "-" + i + extension;
        return name;
    }

    private boolean isUsed(String filename) {
        for (CacheItem item : items.values())
            if (filename.equals(item.path))
                return true;
        return false;
    }

    /**
     * Gives the item its file; a file that it had before is deleted.
     */
    public void setFilename(String key, String filename) {
        final CacheItem item = obtain(key);
        final String oldPath = getPath(key);
        item.path = filename;
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key)) && new File(oldPath).exists()) {
            final boolean deleted = new File(oldPath).delete();
            if (deleteListener != null)
                deleteListener.onDeleted(key, oldPath, deleted);
        }
    }

    /**
     * Adds the other map's items; where both hold a url, the other's item is taken if only it is
     * kept for offline use.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem mine = items.get(entry.getKey());
            if (mine == null || (entry.getValue().saved && !mine.saved))
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the map to its file as JSON: {url: {state, progress, path, saved}}.
     */
    void write(File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("path", item.path)
                    .put("saved", item.saved));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        }
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final JSONObject object = json.getJSONObject(key);
            final CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.optInt("progress");
            item.path = object.optString("path");
            item.saved = object.optBoolean("saved");
            map.items.put(key, item);
        }
        return map;
    }
}
