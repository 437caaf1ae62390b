/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a named file. The current playlist lives in the static sharedPlaylist, which LOAD
 * and EXPAND set and SAVE and EXPAND read, so a LOAD or setSharedPlaylist has to come first.
 * Results go out as local broadcasts, and each stage is stored as a status name in private
 * SharedPreferences so the static helpers can query it from any ContextWrapper. CANCEL is caught
 * in onStartCommand on the main thread, before it is queued, and sets flags that the worker checks
 * after each step.
 */
package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249574_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; receivers of the loaded and expanded
     * broadcasts read it through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Mirrors the last setStatus call. It is volatile because onDestroy and onStartCommand run on
     * the main thread while the worker writes it, and broadcastError copies it into its intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder in use, kept in fields so a CANCEL or onDestroy on the main thread
     * can reach the worker's current object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only set by CANCEL and never cleared here, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Radio249574_PlaylistManager() {
        super("Radio249574_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit; LOAD intents without the
     * extra fall back to ONE_DAY instead.
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(LOAD, null, context,
                Radio249574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh enough; every other
     * path returns null after setting the status. For example, with maxAge ONE_DAY (86,400,000 ms)
     * a file saved 2 hours earlier has age 7,200,000 and is accepted, while one saved 25 hours
     * earlier becomes STALE. A timestamp later than now gives a negative age, which is STALE
     * unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // Returns null. A failure sets ERROR_LOADING; a cancel sets no status, and
                // onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) { // cancelled
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                long age = now - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * returns UNKNOWN when nothing is stored. valueOf throws if the stored text is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Radio249574_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
     * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. The early
     * return keeps success off the error path, and an IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null
                && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; the filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    /**
     * These helpers only reflect the last persisted status, so a status left at LOADING or
     * EXPANDING by an ended process still reads as busy.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * A save in progress is left to finish; otherwise a running load or save is marked CANCELLED,
     * and a running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Set before the filename check so readers see LOADING at once, even for requests
                // that then fail.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                // A CANCEL flag, a cancelled loader or a cancelled builder each turn the result
                // into CANCELLED_LOADING, even if a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver that calls
                            // getSharedPlaylist gets this playlist.
                            sharedPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // The status extra holds the reason loadPlaylist stopped, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once so a concurrent setSharedPlaylist cannot swap the playlist partway
                // through expansion.
                Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // A missing extra gives id 0, which is not a valid resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only "" is excluded; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    if (cancelled) {
                        playlist = null;
                    } else if (currentPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current id and name and copies author,
                            // image URL and genre; only the tracks come from the resources.
                            expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.genre = currentPlaylist.genre;
                                // The four arrays are passed as parallel lists, one entry per
                                // track.
                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked after the build, so a CANCEL that arrives during it still discards
                    // the result.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            sharedPlaylist = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }

                        // Runs after the expanded broadcast, so the final stored status is SAVED
                        // or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a shared playlist there is nothing to expand, so the error broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever is shared right now; if no playlist was ever loaded or set, this
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, playlistFilename);
            } else if (CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the flags while the
     * worker is still busy. The CANCEL intent itself is still queued by super and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_PREFIX = "com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.";

    /**
     * Extras use their own prefix, separate from the action and broadcast names.
     */
    private static final String EXTRA_PREFIX = "com.QuariRio.RadioPlayer.PlaylistManager.";

    public static final String LOAD = ACTION_PREFIX
            + "action.LOAD";
    public static final String CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    public static final String EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    public static final String SAVE = ACTION_PREFIX
            + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms; the product fits in an int before it is widened to long.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Name of the preferences file shared by setStatus and readStatus; STATUS is the key within
     * it.
     */
    private static final String PREF_FILE_NAME = "com.QuariRio.RadioPlayer.Radio249574.PlaylistManager";
    private static final String STATUS = "STATUS";
}
