package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a single worker thread, so load, expand and save
 * never overlap; only the cancel action is acted on earlier, in onStartCommand on the main thread.
 */
public class Radio249565_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the last status, so isExpanding and the
	 * other checks see it across service restarts.
	 */
	private static final String PREFERENCE_KEY = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Actions all start with the prefix returned by getActionPrefix; renaming one must keep that
	 * prefix.
	 */
	private static final String ACTION_LOAD = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_MESSAGE = "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a different prefix from the actions and broadcasts; receivers must read them with
	 * these exact keys.
	 */
	private static final String EXTRA_FILENAME = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A static reference to the current playlist, if there is one.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The status of the last operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads and writes playlist files.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Interface to the playlist builder.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set when a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * The local broadcast manager for this context.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name passed to super labels the worker thread.
	 */
	public Radio249565_PlaylistManager() {
		super("Radio249565_PlaylistManager");
	}

	/**
	 * Creates an {@code Intent} to load a playlist.
	 * @param context The context that will start the activity.
	 * @param filename The path of the file to be loaded.
	 * @return The newly created {@code Intent}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio249565_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);

		/*
		 * A maximum age of zero disables the staleness check.
		 */
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads an existing playlist.
	 * @param filename The file name of the persisted playlist.
	 * @param freshness The maximum number of milliseconds the creation date
	 * 		can be from the current date, that will mark a playlist as "fresh".
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long freshness) {
		Playlist result = null;
		// A fresh loader per call, kept in the field so onDestroy and onStartCommand can cancel it
		// while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long start = System.currentTimeMillis();
				
				//	Throws FileNotFoundException or IOException
				playlistLoader.load(this, filename);
				
				// A cancelled loader leaves result null and the status unchanged, still LOADING; the
				// caller then reports the cancel case. A failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from the moment loading began. With freshness 86400000 and a
					// file written 90000000 ms earlier, age exceeds freshness and the status
					// becomes STALE.
					long age = start - playlistLoader.timestamp;
					
					// A negative age means the file's timestamp is later than the clock, and it is
					// treated as stale too; freshness of zero or less skips the check entirely.
					if (freshness > 0 && (age < 0 || age > freshness)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException) {
				ioException.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status from persistent storage, so it will be
	 * available even if the service is reloaded.
	 * @param context The context through which to access storage.
	 * @return A copy of the current status value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences appState = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		if (appState != null && appState.contains(STATUS)) {
			String statusValue = appState.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(statusValue);
		}
		return result;
	}
	
	/**
	 * @return The prefix that is used to identify actions
	 * 		and broadcasts in this class.
	 */
	public static String getActionPrefix() {
		return "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.";
	}
	
	/**
	 * Sets the reference to the loaded playlist.
	 * @param newPlaylist The newly created {@code Playlist}.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		Radio249565_PlaylistManager.loadedPlaylist = newPlaylist;
	}
	
	/**
	 * Saves the current playlist and other options to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Status is set to SAVING before the write so onDestroy leaves the loader running
			// until the save finishes.
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					/*
					 * Notify the caller that the playlist
					 * has been saved.
					 */
					Intent saved = new Intent();
					saved.setAction(ACTION_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the status in memory and in persistent storage.
	 * @param newStatus The new status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences appState = getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		if (appState != null) {
			SharedPreferences.Editor appStateEditor = appState.edit();
			if (appStateEditor != null) {
				appStateEditor.putString(STATUS, status.name());
				// commit writes synchronously, so the status is on disk before the matching
				// broadcast goes out.
				appStateEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current in-memory status, so callers must call updateStatus with the error state
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		/*
		 * Notify the caller that there is an error.
		 */
		Intent error = new Intent();
		error.setAction(ACTION_ERROR_MESSAGE);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// status is never null here; it starts as UNKNOWN and is only set from enum constants.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	/**
	 * Gets the loaded playlist. 
	 * @return The playlist, or null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if the status is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the status is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the status is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Obtains the local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any loading or expanding that is still in progress.
	 */
	@Override
	public void onDestroy() {

		//	Save must not be cancelled until it is completed.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked asynchronously on a worker (background) thread.
	 * @param intent The action that will be handled.
	 * @see {@code IntentService#onHandleIntent}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String ACTION = intent.getAction();
			if (ACTION_LOAD.equals(ACTION)) {
				
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get a one-day freshness limit; createLoadIntent
				// always passes zero.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand may arrive while loadPlaylist runs, so the flag
					// and both workers are checked after it returns.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						/*
						 * P could have been set to something, but this process was
						 * cancelled, so there is no value in telling the user.
						 */
						return;
					}
					// Covers stale, missing, unreadable and stopped loads; EXTRA_STATUS tells the
					// receiver which.
					if (p == null) {
						Intent notLoaded = new Intent();
						notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
					else {
						if (p != null) {
							
							/*
							 * Notify the caller that the playlist
							 * has been loaded.
							 */
							Intent loaded = new Intent();
							loaded.setAction(ACTION_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// calling getLoadedPlaylist see the new one.
							loadedPlaylist = p;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(ACTION)) {
				updateStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion always works on the playlist the last load or expand left in the
				// static field.
				Playlist originalPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				if (originalPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = originalPlaylist.id;
					// A missing resource id defaults to 0, and getStringArray then throws
					// Resources.NotFoundException on this worker thread.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveAfterExpandingFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					}
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.title = originalPlaylist.title;
								builder.description = originalPlaylist.description;
								builder.imageUrl = originalPlaylist.imageUrl;
								newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder may have been cancelled mid-build by onStartCommand or
					// onDestroy; the partial result is then discarded with no expanded broadcast.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService is handed the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							
							/*
							 * Notify the caller that the playlist has been expanded.
							 */
							Intent expanded = new Intent();
							expanded.setAction(ACTION_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, and before any save, so the save
							// below writes the expanded playlist.
							loadedPlaylist = newPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveAfterExpandingFilename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(ACTION)) {
				// savePlaylist may overwrite this with ERROR_SAVING at once if there is no loaded
				// playlist or no filename.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(ACTION)) {
				//	No code needed; this event is picked up by onStartCommand()
			}
		}
	}
	
	/**
	 * Handles the cancel action as soon as it arrives, before
	 * the queued work is processed, and stops the service.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, not after queued work, so the
		// flags reach a load or expand already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy once the current intent finishes; the cancel intent is
			// still queued to onHandleIntent, which ignores it.
			stopSelf();
		}
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}
}
