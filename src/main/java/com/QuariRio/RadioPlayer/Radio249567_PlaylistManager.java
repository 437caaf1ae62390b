/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent's action string. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can query progress through the
 * static helpers without binding to the service. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save jobs read, so one of those must have set it
 * first. Cancel requests are caught in onStartCommand on the main thread, ahead of the queue, and
 * flag the active loader and builder.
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

public class Radio249567_PlaylistManager extends IntentService
{
	/**
	 * Loader of the current load or save job, replaced by each one; volatile because
	 * onStartCommand and onDestroy read and cancel it on the main thread while the worker thread
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Static, so it outlives this service instance, which an IntentService stops once its queue is
	 * empty; getCurrentPlaylist and setCurrentPlaylist expose it without an instance.
	 */
	static private Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; the broadcasts read it for STATUS_EXTRA, so it must not be
	 * null.
	 */
	private volatile PlaylistStatus status;

	private static final String ACTION_PREFIX = "com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.QuariRio.RadioPlayer.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file that holds the last status, readable by getStatus from any context.
	 */
	private static final String STATUS_PREFS_FILENAME = "com.QuariRio.RadioPlayer.Radio249567.PlaylistManager";
	private static final String STATUS_PREFS_KEY_STATUS = "STATUS";

	public Radio249567_PlaylistManager()
	{
		super("Radio249567_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of any
	 * age; without the extra, onHandleIntent would use a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249567_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);

		long maxAge = 0;
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAge);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is new enough; otherwise
	 * it returns null and the status says why. Example: with maxAgeMillis 86,400,000 and a
	 * timestamp 90,000,000 ms before now, dataAge exceeds the limit, so the status becomes STALE
	 * and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not count toward the
				// data's age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long lastUpdated = playlistStore.timestamp;
					long dataAge = now - lastUpdated;
					// A timestamp in the future gives a negative dataAge, which counts as not
					// fresh unless the age check is off.
					if ((maxAgeMillis <= 0) || ((dataAge >= 0) && (dataAge <= maxAgeMillis)))
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, on the worker thread, before
						// onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a missing playlist, an
	 * empty filename or a write error yields ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces any earlier one, so a cancel now targets this save.
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore != null)
		{
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when the key is absent; it works even when
	 * the service is not running.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREFS_KEY_STATUS))
			{
				String statusName = prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader doing a save is left alone here, so only a load, or a save not marked SAVING,
		// is flagged cancelled on destroy.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isLoading() || playlistStore.isSaving()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The system may pass a null intent when it restarts a service.
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename check, so a failed check still moves the
			// status on to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			// Check that a filename was provided
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when the
			// extra is absent.
			final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, (24 * 60 * 60 * 1000));
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after loading and wins over the result, so a playlist loaded
			// just before a cancel is discarded and reported as CANCELLED_LOADING.
			if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
					|| ((playlistBuilder != null) && playlistBuilder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null)
			{
				// No playlist was loaded; let the caller decide what to do next.

				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which lets receivers tell
				// the cases apart.
				broadcast.putExtra(STATUS_EXTRA, status.name());
				broadcast.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else
			{
				Intent broadcast = null;
				if (playlist != null)
				{
					broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successfully loaded playlist replaces currentPlaylist.
					currentPlaylist = playlist;
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				}

				if (playlist != null)
				{
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			String playlistId = null;

			// Expansion starts from currentPlaylist; when it is null, ERROR_EXPANDING is broadcast
			// with neither filename nor id.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null)
			{
				playlistId = playlistToExpand.id;

				// Each id must name a string-array resource, because getStringArray is called on
				// all four.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

				String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
				// Saving happens only when the flag is true and the filename is not empty.
				boolean savePlaylist = !"".equals(saveFilename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				playlist = null;
				Resources resources = getResources();
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if ((playlistToExpand != null) && (resources != null))
				{
					// The expanded playlist keeps the id and name of the one being expanded; its
					// tracks come only from the four resource arrays, and title, description and
					// category are copied over.
					playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (playlistBuilder != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						playlistBuilder.path = playlistToExpand.name;
						playlistBuilder.title = playlistToExpand.title;
						playlistBuilder.description = playlistToExpand.description;
						playlistBuilder.category = playlistToExpand.category;

						playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				// A cancel during building is checked before the result and reported as
				// CANCELLED_EXPANDING.
				if ((playlistBuilder != null) && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which also becomes currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcast = null;
					if (playlist != null)
					{
						broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Updated before the broadcast, so receivers calling getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					}

					if (playlist != null)
					{
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the expanded broadcast, so its own saved or error
					// broadcast comes second.
					if (savePlaylist)
					{
						savePlaylist(playlist, saveFilename);
					}
				}
				else // (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, before the queue reaches it, so a
		// job already running sees the cancel; the intent is still queued by super and ignored by
		// onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field, then commits synchronously, so a getStatus call made right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; the filename and playlist id only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
