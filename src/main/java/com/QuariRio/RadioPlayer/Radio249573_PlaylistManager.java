/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader, keeps it only if young enough, stores it in the static currentPlaylist
 * and tells AudioService. EXPAND rebuilds that playlist with tracks from string-array resources
 * and may save it, while SAVE writes it to a file. Each step records a PlaylistStatus in a field
 * and in shared preferences, which the static queries read from any context. CANCEL is caught in
 * onStartCommand on the main thread, which flags the worker, cancels the live loader or builder
 * and stops the service.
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

public class Radio249573_PlaylistManager extends IntentService {
	/**
	 * Shared start of the action strings this class matches on, exposed through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and the next
	 * EXPAND or SAVE request can read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread in onStartCommand and read by the worker thread in onHandleIntent,
	 * hence volatile; nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds a LOAD request for fileName whose maximum age is 0, which loadPlaylist treats as
	 * accepting a playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.LOAD", null, context,
		    Radio249573_PlaylistManager.class);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so a CANCEL or onDestroy acts on
	 * whichever load or save ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created for each EXPAND so onStartCommand and onDestroy can cancel a build that is still
	 * running.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio249573_PlaylistManager() {
		super("Radio249573_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
				    86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading because a CANCEL can arrive on the main thread at any
					// point while loadPlaylist runs.
					if (cancelled || ((loader != null) && loader.isCancelled())
					    || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
							    .setAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
							    .addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
							    "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
							    fileName);
							broadcastIntent.putExtra(
							    "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID",
							    playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
						    .setAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// When loadPlaylist returns null, the status is STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader stopped without failing.
						broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Radio249573_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				final String currentPlaylistId = currentPlaylist.id;
				// A missing resource-id extra yields 0, which is passed to getStringArray
				// unchanged.
				final int filesResId = intent.getIntExtra(
				    "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
				    "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
				    0);
				final int descriptionsResId = intent
				    .getIntExtra(
				        "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				        0);
				final int trackTypesResId = intent
				    .getIntExtra(
				        "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				        0);
				final String fileNameToSaveAs = intent
				    .getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
				// A null file name still gives true here if the flag is set; savePlaylist then
				// records ERROR_SAVING and sends an error broadcast.
				final boolean saveAfterExpanding = (!""
				    .equals(fileNameToSaveAs) && intent
				    .getBooleanExtra(
				        "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				        false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
						    currentPlaylist.name);
						if (expander != null) {
							final String[] filesStringArray = r
							    .getStringArray(filesResId);
							final String[] titlesStringArray = r
							    .getStringArray(titlesResId);
							final String[] descriptionsStringArray = r
							    .getStringArray(descriptionsResId);
							final String[] trackTypesStringArray = r
							    .getStringArray(trackTypesResId);
							// The builder takes only id and name, so the remaining metadata is
							// copied across by hand to keep it in the expanded playlist.
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.imageUrl = currentPlaylist.imageUrl;
							final Playlist expandedPlaylist = expander
							    .addTracks(filesStringArray, titlesStringArray,
							        descriptionsStringArray,
							        trackTypesStringArray).build();
							playlist = expandedPlaylist;
						}
					}
				}
				// Cancellation of the builder takes precedence over a result, so a playlist built
				// just before a cancel is discarded.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist; the static is replaced with it only
					// afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
						    .setAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio249573_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(
						    "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID",
						    playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileNameToSaveAs);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if ("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is in the static field at this moment, which may be null
				// and then ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String fileNameToSaveAs = intent
				    .getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, fileNameToSaveAs);
			} else if ("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
		    .getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is mid-save is left alone while the status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)
			    && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancels an unfinished expansion when the service is torn down, for example after
		// stopSelf from a CANCEL.
		if ((expander != null)
		    && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can reach work in progress;
		// the queued CANCEL later does nothing in onHandleIntent.
		if ((intent != null) && "com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Passing the intent on queues it for onHandleIntent, as for any other action.
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is within maxAgeMillis;
	 * otherwise returns null with the reason left in the status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, a timestamp 3600000 ms before now gives an age of one hour,
					// which passes the default 24-hour limit; a timestamp after now gives a
					// negative age, which fails unless the maximum is non-positive.
					final long ageMillis = now
					    - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than a general loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (result);
	}

	/**
	 * Requires a non-null playlist and a non-empty file name; the outcome is sent as
	 * PLAYLIST_SAVED or as an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Wraps the playlist in a new loader and stores it in the field, so a CANCEL during
			// the write reaches this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
				    .setAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
				    .putExtra(
				        "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
				        fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Writes with commit so the status is stored before the method returns and another component
	 * calling getStatus reads the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(
		    "com.QuariRio.RadioPlayer.Radio249573.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the status first; file name and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it answers from any context without a
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Radio249573_PlaylistManager.getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise turns the stored enum name back
	 * into a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
		    "com.QuariRio.RadioPlayer.Radio249573.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
			    PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio249573_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
