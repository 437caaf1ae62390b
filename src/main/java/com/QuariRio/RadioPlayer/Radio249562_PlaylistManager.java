/*
 * Runs playlist work on the IntentService worker thread. It loads a playlist from a file, expands
 * the current playlist with tracks taken from string-array resources, and saves a playlist back to
 * a file. Results go out as local broadcasts. Each step also records a PlaylistStatus in private
 * shared preferences, which the static helpers read back for other components. The last loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE only work after a LOAD or an
 * outside call to setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main
 * thread, so it can stop work that is already running on the worker.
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

public class Radio249562_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread replaces it. loadPlaylist and savePlaylist each give it a new value.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	
	public Radio249562_PlaylistManager() {
		
		super(Radio249562_PlaylistManager.class.getSimpleName());
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis is above 0. An intent built here therefore accepts a file of any age, while a
	 * LOAD intent without this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.LOAD", null, context, Radio249562_PlaylistManager.class);

		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	
	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {

		// An ongoing save is left running, so destroying the service does not stop a file write
		// partway through.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			
			return;
		}

		String action = intent.getAction();

		if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.LOAD".equals(action)) {
			
			// Recorded before the work starts, so isLoadingOrExpanding reports true for the whole
			// load.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");

			// 86400000 ms is 24 hours, which is the limit used when the caller leaves out this
			// extra.
			long maxAgeMillis = intent.getLongExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (filename != null && !"".equals(filename)) {

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A result is reported only if no cancel was seen: neither the service flag nor
				// the loader nor the expander may have been cancelled from the main thread.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

					if (playlist != null) {
						
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);
							
							broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						return;
					}

					// The playlist is null but nothing was cancelled, so the status extra carries
					// whatever loadPlaylist recorded, such as NOT_FOUND, STALE or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());
					
					broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(broadcastIntent);

					return;
				} else {
					
					// A cancelled load from loadPlaylist leaves the status at LOADING, so it is
					// set here instead.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				}

			} else {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
			}

		} else if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;

			if (playlist != null) {

				String playlistId = playlist.id;

				// Each of the four ids is later passed to getStringArray, so the caller must
				// supply all four of them.
				int filesResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", 0);
				
				int namesResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", 0);
				
				int descriptionsResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				
				int typesResId = intent.getIntExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
				
				boolean saveToFile = false;
				
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					
					saveToFile = true;
				}

				Playlist expandedPlaylist = null;
				
				// Checked before the resources are read, so a CANCEL that arrived earlier skips
				// the whole build.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {

					Resources resources = getResources();
					
					if (resources != null) {
						
						// The builder takes only the id and name, so the other metadata is copied
						// across below.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

						if (expander != null) {
							
							String[] files = resources.getStringArray(filesResId);
							
							String[] names = resources.getStringArray(namesResId);
							
							String[] descriptions = resources.getStringArray(descriptionsResId);
							
							String[] types = resources.getStringArray(typesResId);

							expander.description = playlist.description;
							
							expander.author = playlist.author;
							
							expander.website = playlist.website;
							
							expander.imageUrl = playlist.imageUrl;

							// The four arrays are passed in as parallel lists of files, names,
							// descriptions and types.
							expandedPlaylist = expander.addTracks(files, names, descriptions, types).build();

						}
					}
				}

				// The expander can be cancelled from the main thread during the build, so this
				// check comes after it.
				if ((expander != null) && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);

				} else {
					
					if (expandedPlaylist != null) {
						
						// The order matters here. The status and the audio service are updated
						// before the shared playlist is replaced and the broadcast is sent. An
						// optional save comes last and moves the status on to SAVING and then to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveToFile) {
							
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}

			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
			}

		} else if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.SAVE".equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// A null current playlist or an empty filename ends in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME"));

		} else if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.CANCEL".equals(action)) {
			
			// cancelling is handled in onStartCommand
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so it reaches a load or
			// expansion already running on the worker. The intent still reaches onHandleIntent,
			// which does nothing with it.
			if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.CANCEL".equals(action)) {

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

	
	/**
	 * The time is taken before the load, and age is that time minus the loader's stored timestamp.
	 * For example, a max age of 86400000 with a timestamp 90000000 ms earlier gives 90000000 >
	 * 86400000, so the result is STALE and null. A timestamp in the future gives a negative age
	 * and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {

			try {

				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					
					// A cancelled load leaves the status unchanged here. onHandleIntent sets it
					// after seeing the loader's state.
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);

					return playlist;
				}

				long ageMillis = now - loader.timestamp;
				
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

					setStatus(PlaylistStatus.STALE);

					return null;

				}

				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				
				// This clause must come before the IOException clause, because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	/**
	 * Replaces the shared loader with one that wraps the playlist. Success records SAVED and sends
	 * PLAYLIST_SAVED. Bad input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && (filename != null && !"".equals(filename))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {

				return;
			}

			try {
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);

				localBroadcastManager.sendBroadcast(broadcastIntent);
				
				return;

			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	
	/**
	 * valueOf needs a stored string that matches an enum constant name. setStatus only ever writes
	 * such names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager", ContextWrapper.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	
	/**
	 * commit writes synchronously, so another component calling readStatus sees the new value as
	 * soon as this method returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager", ContextWrapper.MODE_PRIVATE);

		if (sharedPrefs != null) {

			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * The status extra comes from the current field, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			
			broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			
			broadcastIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	
	/**
	 * Lets code outside the service supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	
	/**
	 * Every action and broadcast string in this class starts with this prefix.
	 */
	public static String getActionPrefix() {

		return "com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.";
	}

}
