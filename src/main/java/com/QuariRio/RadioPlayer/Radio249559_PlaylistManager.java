/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A successful load or expand stores its
 * result in the static lastPlaylist, which later expand and save requests work on, so a load (or
 * setLastPlaylist) has to come first. Each step writes a PlaylistStatus to a private
 * SharedPreferences entry, so the static helpers can answer from other components whether or not
 * the service is running. Cancel requests are caught in onStartCommand on the main thread, setting
 * flags that the worker checks after loading or expanding.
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

/**
 * 
 * Loads, expands and saves playlists in the background
 * 
 */
public class Radio249559_PlaylistManager extends IntentService {
	/**
	 * The trailing dot is stripped by readStatus and setStatus to form the SharedPreferences file
	 * name, so changing this string also changes where the status is kept.
	 */
	public static String getActionPrefix() {
		return "com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.";
	}
	
	// intent-extra keys
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-ID extras are read with a default of 0 and passed straight to
	 * Resources.getStringArray, so ACTION_EXPAND needs all four set to string-array resources.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
	/**
	 * Ignored when EXTRA_FILENAME is an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_STATUS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";

	/*
	 * intent actions handled by the playlistManager service
	 */
	
	/**
	 * Load the playlist stored in filename
	 */
	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public static final String ACTION_CANCEL_LOAD = getActionPrefix()+"action.CANCEL";
	
	/**
	 * expand lastPlaylist with the tracks given in resource arrays
	 */
	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	/**
	 * Load, expand and save share one cancel action, and onStartCommand does not tell them apart:
	 * any cancel stops loader, expander and the service together.
	 */
	public static final String ACTION_CANCEL_EXPAND = ACTION_CANCEL_LOAD;

	/**
	 * Write lastPlaylist to filename
	 */
	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";	
	public static final String ACTION_CANCEL_SAVE = ACTION_CANCEL_LOAD;
	
	
	
	/*
	 * callback intents which this service broadcasts
	 */
	/** a playlist has been loaded **/
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** the ACTION_LOAD intent finished without a playlist **/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** a playlist has been successfully expanded **/
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
	+ "broadcast.PLAYLIST_EXPANDED";

	/** a playlist has been successfully saved **/
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
	+ "broadcast.PLAYLIST_SAVED";

	/** intent broadcast when any of the above actions fail **/
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Set in onCreate; all outcomes go out through it, so only receivers in this app process see
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;	
	
	/**
	 * Static so it survives the service being destroyed between intents; replaced after each
	 * successful load or expand and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * package-private methods utilizing SharedPreferences to keep track of status,
	 * and to provide generic synchronous access to lastPlaylist regardless of whether
	 * the instance itself is running
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD).setClass(context, Radio249559_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the stored playlist is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus; the prefix without its dot is used by
		// both.
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null) {
			// The stored string is always a PlaylistStatus constant name written by setStatus,
			// which valueOf needs.
			if (sp.contains("STATUS")) status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
	/**
	 * These checks read only the persisted status, so they report the last value written, possibly
	 * by an instance that is no longer running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public Radio249559_PlaylistManager() {
		super("Radio249559_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so after one cancel it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted value; broadcasts copy it into EXTRA_STATUS, so it must be set before
	 * broadcastError is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/*
	 * set the current status, and also store it in sharedpreferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				ed.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // saving is never cancelled
			// A loader that is saving is left running unless status is already past SAVING; the
			// expander is cancelled whenever it is pending or running.
			if (loader != null && (loader.isLoading() || loader.isSaving()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning() )) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent would only reach this intent after the running
			// load or expand finishes; super still queues it, where it hits the empty cancel
			// branch.
			if (ACTION_CANCEL_LOAD.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Taken before load, so age is measured from when the request started, not when
				// reading ended.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// the load was neither cancelled nor failed, so we request the result
					long age = now - loader.timestamp;
					// With the 24-hour default, maxAge is 86,400,000 ms; a stored timestamp 25
					// hours old gives age 90,000,000, which fails the check and yields STALE with
					// a null result. A negative age (timestamp in the future) also fails unless
					// maxAge is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(result);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			 catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 24 hours default max age
				Intent bi;
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel indicator wins, even when loadPlaylist already returned a
					// playlist and notified AudioService; that playlist is then neither stored nor
					// broadcast as loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// let the claimer of this intent know that the playlist was loaded,
							// and remember the Playlist so that subsequent actions can be performed on it without passing it around
							bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							bi.putExtra(EXTRA_FILENAME, filename);
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(bi);
						} else {
							bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn why there is no playlist from the status
							// loadPlaylist set, such as STALE or NOT_FOUND.
							bi.putExtra(EXTRA_STATUS, status.name());
							bi.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(bi);
						}
					} else {
						// onDestroy() cancels the loading too
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Intent bi;
				Playlist playlist = null;
				// A local copy, so a concurrent setLastPlaylist cannot swap the playlist midway
				// through the expand.
				final Playlist lastPlaylist = Radio249559_PlaylistManager.lastPlaylist; 
				if (lastPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = lastPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a null filename, "".equals(null) is false, so saving can still be requested;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastPlaylist.id);
					return;
				} else {
					if (lastPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from lastPlaylist's id and name; its description,
							// genre, author and image are copied next, then the resource arrays
							// are added as tracks.
							expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// copy lastPlaylist's metadata into the expander
								expander.description = lastPlaylist.description;
								expander.genre = lastPlaylist.genre;
								expander.author = lastPlaylist.author;
								expander.imageUrl = lastPlaylist.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// The expander can be cancelled from onStartCommand or onDestroy while addTracks
				// runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which is also stored in
						// lastPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist means a following ACTION_SAVE writes the
							// expanded version.
							Radio249559_PlaylistManager.lastPlaylist = playlist;
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(bi);
						}
						// Runs on the same worker thread, so status moves from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING, with its own broadcast.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds at this moment; a null playlist or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_SAVE.equals(action)) {
				// nothing to do here: cancelling is handled in onStartCommand()
			}	
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path calls this without going through ACTION_SAVE;
		// while SAVING, onDestroy leaves the loader alone.
		setStatus(PlaylistStatus.SAVING);
		Intent bi;
		// Reassigning loader lets onDestroy and onStartCommand reach the save in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			bi = new Intent();
			bi.setAction(BROADCAST_PLAYLIST_SAVED);
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bi);	
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field at send time; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bi);
	}
}
