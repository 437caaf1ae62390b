/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. A load reads a file with PlaylistLoader,
 * rejects it when it is older than a maximum age, and keeps the result in a static field. Later
 * expand and save intents act on that field. An expand builds a new playlist from four
 * string-array resources with PlaylistBuilder and may then save it. Status changes are kept both
 * in a volatile field and in shared preferences, so the static helpers can report progress without
 * a service instance.
 */
package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.QuariRio.RadioPlayer.Playlist.PlaylistBuilder;
import com.QuariRio.RadioPlayer.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249561_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_STATUS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.QuariRio.RadioPlayer.Radio249561.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, so it
	 * must be set before any broadcast that reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance between queued intents; expand and save read
	 * whatever the last successful load or expansion, or setLoadedPlaylist, stored here.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent works with them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	public Radio249561_PlaylistManager() {
		super("Radio249561_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the field, so callers without the service instance
	 * see it; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0; without this extra the worker would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Radio249561_PlaylistManager.ACTION_LOAD, null,
				context, Radio249561_PlaylistManager.class);
		intent.putExtra(Radio249561_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio249561_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is caught here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would queue it behind the running work. The flag, loader state and
		// expander are marked so the running step sees the cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A load still running is left alone while the status is SAVING, since savePlaylist reuses the
	 * same loader field for writing.
	 */
	@Override
	public void onDestroy() {
		// Cancel any unfinished load or expansion when the service goes away
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName,
							maxAgeMillisecs);
					// Cancellation is checked even when a playlist came back, so a cancel during
					// the read wins over success.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						sendPlaylistLoaded(fileName, playlist);
					} else {
						// The broadcast carries the status loadPlaylist set (NOT_FOUND, STALE or
						// ERROR_LOADING), letting receivers tell why nothing was loaded.
						sendPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the static field, so a later setLoadedPlaylist cannot change
				// which playlist is being expanded.
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = oldPlaylist.id;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist newPlaylist = null;
				// All four resource ids must be supplied; each is passed straight to
				// getStringArray below.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty-string filename turns saving off here; a null filename still
				// allows it, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checking the flag before building avoids reading resources for an expansion that
				// was already cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistBuilder(oldPlaylist.id,
								oldPlaylist.name);
						if (expander != null) {
							final String[] filenames = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The new playlist keeps the old one's base and image locations, since
							// the builder only gets the id and name from its constructor.
							expander.baseUrl = oldPlaylist.baseUrl;
							expander.basePath = oldPlaylist.basePath;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.imagePath = oldPlaylist.imagePath;
							newPlaylist = expander
									.addTracks(filenames, titles, descriptions,
											trackTypes).build();
						}
					}
				}
				// Cancellation is tested before the null result, so a cancelled build reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Order matters: the broadcast below replaces the static playlist with the new
					// one, and the optional save then writes that same new playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					sendPlaylistExpanded(oldPlaylist, newPlaylist);
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; if nothing is loaded or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The time is taken before reading, so time spent loading does not count toward the age.
	 * Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an age over the
	 * limit, so the result is STALE and null; a timestamp in the future gives a negative age and
	 * is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return result;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// No status is set on cancel; the caller sees the cancelled loader and sets
			// CANCELLED_LOADING itself.
			if (loader.isCancelled())
				return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long lastModified = loader.timestamp;
			long age = now - lastModified;
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Putting the saving loader in the shared field lets a cancel intent mark it as cancelled
		// like a load.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, fileName);
			// SAVED and its broadcast follow only when save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step or broadcast
	 * and getStatus elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void sendPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers calling getLoadedPlaylist
			// get the playlist this broadcast announces.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing the static playlist here is what makes a later save intent write the
			// expanded playlist.
			setLoadedPlaylist(newPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Every error carries the current status name so receivers can tell a cancel from a failure;
	 * file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
