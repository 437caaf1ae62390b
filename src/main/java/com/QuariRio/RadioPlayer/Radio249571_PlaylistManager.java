/*
 * Loads, expands and saves playlists on an IntentService worker thread, driven by action intents
 * whose names start with getActionPrefix. onHandleIntent dispatches on the action, and each path
 * records a PlaylistStatus through setStatus, which also persists it to SharedPreferences so the
 * static queries can read it from any ContextWrapper. Results go out as local broadcasts (loaded,
 * not loaded, expanded, saved, error), and a loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save actions read. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the volatile fields the worker checks.
 * localBroadcastManager is only set in onCreate, so onCreate must run before any request is
 * handled.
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

public class Radio249571_PlaylistManager extends IntentService {

    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    // Broadcast to notify activity that a playlist file has been loaded:
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // Broadcast to notify activity that load action failed:
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast to notify activity that a playlist has been expanded:
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast to notify activity that a playlist has been saved:
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // Broadcast to notify activity that the playlist builder/loader raised an error:
    private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Action to load tracks from the specified playlist file into the current playlist:
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    // Action to expand the current playlist using the string-array resources given as extras:
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    // Action to save the current playlist to the specified playlist filename:
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    // Action to cancel the current load or expand request:
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extra parameter specifying the playlist filename:
    private static final String EXTRA_PLAYLIST_FILENAME = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
    // For LOAD_PLAYLIST action, number of milliseconds before Playlist is considered "stale," and will not
    // be loaded; if not passed, one day is assumed; 0 or less disables the check:
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra parameter for EXPAND_PLAYLIST action, specifying whether the expanded playlist should be saved
    // to the given filename right away -- default is false:
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra parameters for EXPAND_PLAYLIST action:
    private static final String EXTRA_FILES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four resource-id extras default to 0 when missing, and the expand path passes each one
     * straight to Resources.getStringArray.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra parameter for receivers, giving a playlist ID to identify the particular Playlist object:
    private static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";

    // Extra parameter for receivers of the error and not-loaded broadcasts, giving the status name:
    private static final String EXTRA_PLAYLIST_STATUS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";

    /**
     * Shared by every instance of the service: set by a successful load or expansion and by
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand runs on the main thread and must see the loader or builder
     * the worker thread last stored in order to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel intent; the load path checks it after loading and the expand path
     * checks it before building.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to setStatus; broadcasts send its name and onDestroy checks
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Radio249571_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio249571_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age loads; without
     * this extra, onHandleIntent would default to one day.
     */
    static Intent buildLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio249571_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filePath);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after a cancel, a loader failure, a stale file, a
     * missing file or an I/O error; each case except cancel leaves its own status for the
     * not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                // The new loader is already stored in the field, so a cancel arriving during load
                // can mark it.
                loader.load(this, filePath);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancel returns null without setting a status here; onHandleIntent sees
                // loader.isCancelled and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // Age is measured from the start of this load. Example: maxAge 86,400,000 and a
                // file stamped two days before start gives gap 172,800,000, so STALE; a timestamp
                // later than start gives a negative gap and is also STALE.
                long gap = start - loader.timestamp;
                if (maxAge > 0 && (gap < 0 || gap > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is handed the playlist here, before onHandleIntent sets
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN when no
     * status has been stored; valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.QuariRio.RadioPlayer.Radio249571.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static because the static action fields are built from it when the class initialises.
     */
    public static String getActionPrefix() {
        return "com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path gives ERROR_SAVING and an error broadcast; otherwise
     * the status goes SAVING then SAVED, and a saved broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filePath) {

        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field, so a cancel during the save can reach it; onDestroy leaves
        // the loader alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast a notification that playlist file has been saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call right after this returns the new value;
     * broadcasts also read this.status, so set it before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.QuariRio.RadioPlayer.Radio249571.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                String stubName = "STATUS";
                editor.putString(stubName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status first; a null filename or playlist
     * id is left out of the intent.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filePath != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filePath);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, not the instance field, so code without a reference
     * to the service can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saving after an expansion moves the status from EXPANDING to SAVING, so this stays true
     * through both steps.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread, handling one queued intent at a time.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                Playlist playlist = null;
                playlist = loadPlaylist(filePath, maxAge);
                // A cancel is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING through the error broadcast rather than a not-loaded
                // broadcast.
                if (cancelled || (loader != null && loader.isCancelled() ||
                        (builder != null && builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                else if (playlist == null) {
                    // Broadcast a notification that playlist load failed.
                    Intent broadcastIntent = new Intent();
                    // The status here was set by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filePath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (playlist != null) {
                    // Broadcast a notification that new playlist has been loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filePath);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist; if there is none, the outer else
                // sets ERROR_EXPANDING and broadcasts without an id.
                final Playlist playlist = currentPlaylist;
                String playlistId = playlist != null ? playlist.id : null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath =
                            intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // An empty filename turns off saving after expansion; a null one does not, and
                    // savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filePath) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the playlist's id and name, and the lines below
                            // copy the current index, play order and repeat mode so the expanded
                            // playlist keeps its position and modes.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                // Each extra must name a string-array resource; getStringArray
                                // throws Resources.NotFoundException for an id that does not
                                // exist, including the default 0.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.currentIndex = playlist.getCurrentIndex();
                                builder.playOrder = playlist.playOrder;
                                builder.repeatMode = playlist.repeatMode;
                                expandedPlaylist =
                                        builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled while adding tracks takes precedence over any result it
                    // built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order of steps: status EXPANDED, hand the playlist to AudioService, swap
                        // currentPlaylist, broadcast, then the optional save, which moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service gets the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast a notification that playlist has been expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filePath);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filePath =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy; the cancel intent is still passed to super and reaches onHandleIntent, which
     * ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Cancels a loader that is still loading or saving unless the status is SAVING, so an
     * in-progress save is left to finish; a running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

}
