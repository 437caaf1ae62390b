/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist from string-array resources, and SAVE writes the current playlist
 * to a file. Each job records its progress through setStatus, which keeps it in a field and in
 * shared preferences, so the static helpers can report it to other components. The static
 * loadedPlaylist is shared by all jobs, so EXPAND and SAVE only have a playlist to work on after a
 * LOAD, an EXPAND or setCurrentPlaylist. Results go out as local broadcasts, and a CANCEL intent
 * is handled early in onStartCommand.
 */
package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.QuariRio.RadioPlayer.Playlist.PlaylistBuilder;
import com.QuariRio.RadioPlayer.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249566_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader storage;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it outlives this service instance and is visible to the static accessors.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio249566_PlaylistManager() {
		super("Radio249566_PlaylistManager");	
	}	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.LOAD",
				null, context, Radio249566_PlaylistManager.class);
		serviceIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}
	
	/**
	 * Returns a playlist only when the loader has not failed, is neither loading nor saving, and
	 * the file age passes the limit. Otherwise it returns null and sets the matching status. If
	 * the loader is still busy, the status is left unchanged. Example: maxAge 86400000 and a file
	 * saved 2 hours ago gives fileAge 7200000, which is within the limit, so the result is FRESH.
	 * A file saved 25 hours ago is STALE. A timestamp in the future gives a negative age, which is
	 * STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				long currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!storage.isLoading() && !storage.isSaving()) {
					long fileAge = currentTime - storage.timestamp;
					if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		return result;
	}
	
	public static String getActionPrefix() { return "com.QuariRio.RadioPlayer.Radio249566.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to the
	 * ERROR_SAVING broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlist);
			if (storage == null) return;
			try {
				// Save playlist
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast good result
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);			
				broadcastManager.sendBroadcast(resultIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Broadcast bad result
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}			
		}		
	}

	/**
	 * Sends the current status field, so callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);			
		if (playlistId != null) resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);			
		broadcastManager.sendBroadcast(resultIntent);		
	}

	static Playlist getCurrentPlaylist() { return loadedPlaylist; }
	
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	//
	// @Override methods
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and onCreate runs before any onHandleIntent call.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is in the middle of a SAVING job is not marked cancelled when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING &&
				storage != null && (storage.isLoading() || storage.isSaving()))
			storage.state = PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if ("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxAge = intent.getLongExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load playlist data
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A loader still loading after loadPlaylist returns is treated as cancelled, just like
			// an explicit CANCEL.
			if (cancelled || (storage != null && storage.isLoading()) ||
					(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// Broadcast good result
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on a successful load.
					loadedPlaylist = playlist;
					resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);			
					resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);			
					broadcastManager.sendBroadcast(resultIntent);
				}
				
			} else {
				// Broadcast bad result
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), or
				// LOADING if loadPlaylist set none.
				resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());
				resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);			
				broadcastManager.sendBroadcast(resultIntent);					
			}
			
		// If receiving expansion request
		} else if ("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.EXPAND".equals(action)) {
			
			// Prepare to expand playlist
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist;
			String playlistId = sourcePlaylist.id;
			int filesResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
			// A null filename passes this test. savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			boolean saveAfterExpandingToBackupLoadedPlaylist = !"".equals(filename) && 
					intent.getBooleanExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Expand playlist data
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				playlist = null;
				return;
			} else {
				playlist = null;
				if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so that CANCEL in onStartCommand and onDestroy can
						// cancel a build that is running.
						playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistBuilder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistBuilder.title = sourcePlaylist.title;
							playlistBuilder.category = sourcePlaylist.category;
							playlistBuilder.description = sourcePlaylist.description;
							playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
							playlist = playlistBuilder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
						}
					}
				}
			}
			// The build can be cancelled from the main thread while it runs. In that case it
			// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service receives the expanded playlist, which loadedPlaylist becomes too.
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast good result
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded version.
					loadedPlaylist = playlist;
					resultIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);			
					broadcastManager.sendBroadcast(resultIntent);
				}
				// The save runs after the EXPANDED broadcast, so the status ends as SAVED or
				// ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpandingToBackupLoadedPlaylist) savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		// If receiving save request
		} else if ("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
			// If no playlist has been loaded, savePlaylist gets null and reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// This runs on the main thread before the intent is queued, so CANCEL can reach a job
		// already running on the worker thread. The CANCEL intent is still queued, but
		// onHandleIntent matches no action for it and does nothing.
		if (intent != null &&
				"com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) storage.state = PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null) playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
