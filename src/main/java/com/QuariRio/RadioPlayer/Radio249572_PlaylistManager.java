/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. Each
 * step is reported two ways: a status kept in a volatile field and persisted to SharedPreferences,
 * and local broadcasts whose actions begin with BROADCAST_PREFIX. Load reads a saved playlist
 * through PlaylistLoader and rejects it when it is older than the max age. Expand rebuilds the
 * current playlist with tracks from string-array resources through PlaylistBuilder and can save
 * the result afterwards. The last loaded or expanded playlist sits in a static field shared with
 * other classes, and cancel intents are caught in onStartCommand so they can flag the loader or
 * builder that is running.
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

public class Radio249572_PlaylistManager extends IntentService {

	public Radio249572_PlaylistManager() {
		super("Radio249572_PlaylistManager");
	}
	
	/**
	 * These fields are written from onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread, so volatile makes each write visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel intent sets this flag and nothing here clears it, so any later load or expand
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private static final String NAME = "com.QuariRio.RadioPlayer.Radio249572.PlaylistManager";
	private static final String PREFIX = NAME + ".";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX = PREFIX +"broadcast.";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * A max age of 0 turns off the staleness test, because loadPlaylist applies it only when
	 * maxAge > 0; a load intent without this extra gets the 86400000 ms (24 hour) default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio249572_PlaylistManager.class);
    	intent.putExtra(Radio249572_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Radio249572_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * While status is SAVING the loader is left unflagged, so a write in progress is not marked
     * cancelled; the builder is cancelled only if it is pending or running.
     */
    @Override
    public void onDestroy() {
    	if (
    		(status != PlaylistStatus.SAVING) &&
			(playlistLoader != null)
		) {
			if (
				playlistLoader.isLoading() ||
				playlistLoader.isSaving()
			) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
		if (
			(playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning())
		) {
			playlistExpander.cancel();
		}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename is reported as ERROR_LOADING; with a null filename,
			// broadcastError leaves the filename extra out.
			if (
				(filename == null) ||
				"".equals(filename)
			) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation can come from the instance flag, the loader's state, or a builder left
			// over from an earlier expand; any of them makes the result CANCELLED_LOADING even if
			// a playlist was read.
			if (
				cancelled ||
				((playlistLoader != null) && playlistLoader.isCancelled()) ||
				((playlistExpander != null) && playlistExpander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast goes out, so receivers calling
					// getCurrentPlaylist see the new playlist; loadPlaylist has already set status
					// to FRESH.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			
			// An error occurred
			Intent broadcast = new Intent();
			// At this point loadPlaylist has set STALE, NOT_FOUND or ERROR_LOADING, and the status
			// extra lets receivers tell these apart.
			broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the static currentPlaylist, so a load or setCurrentPlaylist must
			// come first; otherwise the result is ERROR_EXPANDING.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving whatever the extra says; a null filename with the
			// extra set to true still reaches savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfter =
				"".equals(filename) ?
					false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			// After a cancel, execution returns here without reaching the isCancelled check below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Each expand stores a new builder in the field so cancel and onDestroy act on
					// the current one; metadata is copied from the source playlist and the tracks
					// come from the four resource arrays.
					playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descs = resources.getStringArray(descsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.imageUrl = playlistToExpand.imageUrl;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.category = playlistToExpand.category;
						expanded = playlistExpander
							.addTracks(files, titles, descs, trackTypes)
							.build();
					}
				}
			}
			// Builder cancellation is checked before the result, so a cancel during addTracks or
			// build wins even if build returned a playlist.
			if (
				(playlistExpander != null) &&
				playlistExpander.isCancelled()
			) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener, currentPlaylist and the broadcast all use the expanded playlist.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the PLAYLIST_EXPANDED broadcast and moves status on to
				// SAVING, then SAVED or ERROR_SAVING, with its own broadcast.
				if (saveAfter) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// currentPlaylist is the last playlist loaded, expanded or set from outside; if it is
			// null, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (
			(intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * The loader is stored in the field before loading so cancel can reach it. The result is null
     * on cancel, failure, staleness, a missing file or an IOException. A plain cancel leaves
     * status as LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist;
    	playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
	        try {
	    		// The time is taken before load so that the time spent reading does not count
	    		// toward the playlist's age.
	    		final long currentTime = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if (
	    			playlistLoader.isCancelled() ||
	    			playlistLoader.hasFailed()
	    		) {
	    			if (playlistLoader.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    			return playlist;
	    		}
	    		// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000 and
	    		// exceeds maxAge, so status becomes STALE and null is returned; a future timestamp
	    		// gives a negative age and the same result.
	    		final long loadTime = playlistLoader.timestamp;
	    		final long age = currentTime - loadTime;
	    		// A saved playlist older than maxAge (or dated in the future) is not used
	    		if (
	    			(maxAge > 0) &&
	    			(
	    				(age < 0) ||
	    				(age > maxAge)
	    			)
	    		) {
	    			setStatus(PlaylistStatus.STALE);
	    		}
	    		else {
	    			playlist = playlistLoader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(playlist);
	    		}
	        }
	        catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

	/**
	 * A new loader wrapping the playlist replaces the field, and onDestroy leaves it alone while
	 * status is SAVING. Success broadcasts PLAYLIST_SAVED with the filename; bad input or an
	 * IOException broadcasts ERROR with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (
			(playlist == null) ||
			(filename == null) ||
			"".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is persisted under STATUS in preferences named NAME so readStatus can see it from
	 * other components; commit writes synchronously, so the value is stored before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(PREF_STATUS, status.name());
		editor.commit();
	}

	/**
	 * Reads the status field, so setStatus must be called first; the filename and playlist id
	 * extras are added only when non-null, and receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored string goes through
	 * valueOf, so it must be a PlaylistStatus name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (
			(prefs != null) &&
			prefs.contains(PREF_STATUS)
		) status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * This and the checks below read the last persisted status, not whether the service is
	 * actually running at the moment.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcast actions are this prefix plus "broadcast." and a name, for example PREFIX +
	 * "broadcast.PLAYLIST_LOADED", so receivers can build their filters from it.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

}
