/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * read from string-array resources, and saves a playlist to a file. Each job is chosen by the
 * Intent action and runs on the service's worker thread. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can check progress through the
 * static readStatus helpers without binding to the service. Results go out as local broadcasts
 * that carry the filename, the playlist id or the status name. The loaded or expanded playlist
 * lives in a static field shared by all instances, and a CANCEL intent is caught in onStartCommand
 * so it can flag the running loader and builder while the worker is busy.
 */
package com.QuariRio.RadioPlayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249563_PlaylistManager extends IntentService {

	/**
	 * Request and broadcast actions share ACTION_PREFIX, and broadcasts add "broadcast." so
	 * receivers can tell results from requests.
	 */
	static final String ACTION_PREFIX = "com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Extras use their own prefix, different from the action prefix, so senders and receivers must
	 * use these constants rather than rebuild the keys.
	 */
	static final String EXTRA_PREFIX = "com.QuariRio.RadioPlayer.PlaylistManager.extra.";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Name of the preferences file and key where setStatus stores the status name and readStatus
	 * reads it back.
	 */
	private static final String PROPERTY_PREFIX = "com.QuariRio.RadioPlayer.Radio249563.PlaylistManager";
	private static final String PROPERTY_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance; an expand or save request handled by a
	 * later instance depends on a playlist loaded earlier still being here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and write these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND requests on the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status, read by broadcastError and the not-loaded broadcast
	 * to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Constructors
	//*************

	public Radio249563_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super(Radio249563_PlaylistManager.class.getSimpleName());
	}

	// Static methods
	//***************

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249563_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when no status has been written yet; valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PROPERTY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PROPERTY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// Other static methods
	//*********************

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Because the value comes from preferences, these checks show the last status written, which
	 * can outlive the service instance that wrote it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Lifecycle methods
	//******************

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the write is not cut short; otherwise an
		// active load or save is stopped by setting its state to CANCELLED directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches work already in progress; the CANCEL intent still goes to super and later
			// lands in the empty branch of onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Other methods of base classes
	//******************************

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit defaults to 24 hours, which is 86,400,000
				// ms.
				final long maxAgecheckMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty filename ends with ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgecheckMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading because a cancel can arrive while loadPlaylist is running;
				// any one of the three flags is enough.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when the load succeeds.
						currentPlaylist = playlist;
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
				} else {
					// Reached with the status that loadPlaylist left behind, such as NOT_FOUND,
					// STALE or ERROR_LOADING, and that status is sent in EXTRA_STATUS.
					Intent messageIntent = new Intent();
					messageIntent.setAction(Radio249563_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_STATUS, status.name());
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(messageIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already loaded or expanded; without one the request
				// fails with ERROR_EXPANDING.
				Playlist parentPlaylist = currentPlaylist;
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = parentPlaylist.id;
				// The four resource ids must be supplied, because 0 is not a valid id and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving happens only when the flag is set and the filename is not empty; a null
				// filename passes this test, but savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
				}
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylist == null ? null : parentPlaylist.id);
					return;
				} else if (parentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder copies the parent's id, name and metadata, so the expanded
						// playlist keeps the parent's identity.
						expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.name);
						if (expander != null) {
	                        String[] files = resources.getStringArray(filesResId);
	                        String[] titles = resources.getStringArray(titlesResId);
	                        String[] descriptions = resources.getStringArray(descriptionsResId);
	                        String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        expander.description = parentPlaylist.description;
	                        expander.imageUrl = parentPlaylist.imageUrl;
	                        expander.author = parentPlaylist.author;
	                        expander.website = parentPlaylist.website;
	                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that reached the builder while tracks were being added or the
				// playlist was being built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// The service is notified with the expanded playlist before currentPlaylist is
				// replaced by it.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent messageIntent = new Intent();
					messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(messageIntent);
				}
				// The save comes after the EXPANDED broadcast, so receivers see the expansion
				// first and then SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; when it is null the request ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	// Other methods
	//**************

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so the age is measured against the moment the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long elapsedMillis = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp two hours old, elapsed is
				// 7,200,000 and the file is accepted; a timestamp in the future gives a negative
				// elapsed, which is treated as STALE unless maxAge is 0 or less.
				if (maxAgeMillis <= 0 || elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis) {
					playlist = loader.getPlaylist(this);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is recorded before AudioService is told, so status readers already see the
				// new state when it reacts.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException all fall through to the
		// single ERROR_SAVING path at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader, and onDestroy leaves it running because the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcast sent right after this call reports the new
		// status; commit writes synchronously, so readStatus on another thread sees the value once
		// this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PROPERTY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PROPERTY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when non-null, so receivers must handle a missing filename or
		// playlist id.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
