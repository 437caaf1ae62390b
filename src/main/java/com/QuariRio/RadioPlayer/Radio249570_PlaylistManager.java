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

/**
 * Runs each load, expand, save or cancel request on the IntentService worker thread, one at a
 * time. The last status is kept both in a field and in shared preferences, so other components can
 * read it through getStatus without binding to the service.
 */
public class Radio249570_PlaylistManager extends IntentService {

    // playlist actions
    private static final String ACTION_LOAD =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.action.CANCEL";

    // playlist broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.ERROR";

    // extra status/data
    private static final String EXTRA_FILENAME =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. The
     * persisted copy under "STATUS" is what the static getters see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so that an expand or save request handled later, even by a new service instance in
     * the same process, finds the playlist that an earlier load produced.
     */
    private static Playlist loadedPlaylist; // the last loaded playlist
    
    /**
     * Reused by both load and save. onDestroy and onStartCommand read it from the main thread to
     * cancel the current operation.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request in onStartCommand and never reset. Every request handled later
     * by this instance is therefore reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio249570_PlaylistManager() {
        super("Radio249570_PlaylistManager");
    }

    /**
     * Convenience method for creating a Load intent.
     * 
     * @param context
     * @param filename the source local filename
     * @return the created Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249570_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so any readable file is
        // accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist at the specified filename.
     * 
     * @param filename the name of the file to load
     * @param maxAgeMillisecs the maximum allowable age in milliseconds, 0 to ignore
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The current time is taken before loading, so a slow load does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // if a maximum age is specified, make sure the timestamp is valid
                    long age = now - playlistFile.timestamp;
                    // A negative age means the file's timestamp is in the future; this is treated
                    // as stale like an over-age file. For example, with a max age of 86400000 (one
                    // day), a file written 25 hours ago is rejected as STALE and result stays
                    // null.
                    if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                        // timestamp is out of the acceptable age range
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // time stamp is in range
                        result = playlistFile.getPlaylist(this);
                        // success
                        setStatus(PlaylistStatus.FRESH);
                        // pass the result to the audio service
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!playlistFile.isCancelled()) {
                    // the loader reported a failure without throwing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file counts as NOT_FOUND rather than an error, so the caller can tell
                // "nothing saved yet" apart from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, cancelled, failed or missing files. Callers tell these apart only through
        // the status set here.
        return result;
    }

    /**
     * Returns the last known PlaylistStatus.
     * @param context
     * @return the last known PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // provide an initial return value
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // access the shared preferences where the status should be saved
        SharedPreferences settings = context.getSharedPreferences(
            "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        if (settings != null) {
            // does the "STATUS" preference exist?
            if (settings.contains("STATUS")) {
                // get the stored return value as a String
                String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // convert the string to a PlaylistStatus value
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        // return the result
        return result;
    }

    /**
     * Returns the prefix which is attached to all load/expand/save playlist actions.
     * @return the action prefix for all playlist actions
     */
    public static String getActionPrefix() {
        // Must stay in step with the ACTION_* and BROADCAST_* constants, which all begin with this
        // string. The EXTRA_* keys use a different prefix.
        return "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.";
    }
    
    /**
     * Sets the currently loaded playlist.
     * 
     * @param playlist the playlist to keep as the loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio249570_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file.
     * 
     * @param playlist the playlist to save
     * @param filename the name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename is reported as an ERROR_SAVING broadcast, and no file is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // Status becomes SAVED and the broadcast goes out only after save returns without
                // an IOException.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the last known status.
     * @param status the last known status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // access the shared preferences where the status can be saved
        SharedPreferences settings = getSharedPreferences(
            "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            // get the preference editor
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // overwrite the status
                editor.putString("STATUS", status.name());
                // write changes synchronously
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the last known status as an error.
     * @param filename the filename if available
     * @param playlistId the playlist id if available
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must be called before this to report the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last loaded playlist, if any.
     * 
     * @return the last loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if expanding is in progress.
     * 
     * @param context
     * 
     * @return the status of the expansion operation, true if expanding is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so a service that died mid-operation can still report
        // EXPANDING until the next setStatus.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading or expanding is in progress.
     * 
     * @param context
     * 
     * @return the status of the loading or expansion operation, true if either is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if saving or expanding is in progress.
     * 
     * @param context
     * 
     * @return the status of the saving or expansion operation, true if either is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the load operation in progress, unless saving
        if (status != PlaylistStatus.SAVING
            && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel the expansion operation in progress
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // get the action from the intent, if any
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // get the source filename from the intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // get the reload interval from the intent
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // check the filename
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // if possible, load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because a cancel can arrive on the main thread while
            // loadPlaylist is running.
            if (cancelled 
                || (playlistFile != null && playlistFile.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers that call getLoadedPlaylist see the
                    // new playlist.
                    Radio249570_PlaylistManager.setLoadedPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason the load failed (STALE, NOT_FOUND, ERROR_LOADING, etc.), as
                // set inside loadPlaylist.
                loadedIntent.putExtra(EXTRA_STATUS, status.name());
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // set the current status
            setStatus(PlaylistStatus.EXPANDING);
            // get the current loaded playlist
            Playlist loaded = Radio249570_PlaylistManager.getLoadedPlaylist();
            if (loaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = loaded.id;
            // get the other params
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Only the empty string is checked here; a null filename still reaches savePlaylist,
            // which reports ERROR_SAVING.
            if ("".equals(filename)) {
                // an empty filename cannot be saved
                saveAfterExpanding = false; 
            }
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                return;
            } else if (loaded != null) {
                Resources res = getResources();
                if (res != null) {
                    // fill in the file names
                    expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                    if (expander != null) {
                        // get the additional resources
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // copy the other properties of the loaded playlist
                        expander.description = loaded.description;
                        expander.genre = loaded.genre;
                        expander.author = loaded.author;
                        expander.website = loaded.website;

                        // expand the track info and build the expanded playlist
                        Playlist.PlaylistBuilder expanded = expander.addTracks(files, titles, descriptions, trackTypes);
                        playlist = expanded.build();
                    }
                }
            }
            // ensure expansion was not cancelled during operation
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // let the audio service know that the loaded playlist was expanded
                AudioService.onPlaylistExpanded(playlist);
                // broadcast that the playlist has been expanded
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio249570_PlaylistManager.setLoadedPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                // if saving after expanding was requested, save the playlist
                if (saveAfterExpanding) {
                    // Saving sets its own status, so a successful expand-and-save finishes as
                    // SAVED rather than EXPANDED.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // get the current loaded playlist
            final Playlist playlist = Radio249570_PlaylistManager.getLoadedPlaylist();
            // get the other params
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only reach it
        // after the running request finishes. The intent is still queued, and the worker then
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service once its queue is done, so onDestroy also runs its cancellation
            // checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
