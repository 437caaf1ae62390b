/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a saved
 * playlist, expands the current one with tracks from string-array resources, saves it, and reports
 * each outcome by local broadcast. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences under "STATUS", so other components can poll it through the static
 * getStatus helpers. The loaded or expanded playlist sits in a static field that EXPAND and SAVE
 * read, so a load or setCurrentPlaylist must come first. Cancel intents are acted on in
 * onStartCommand, on the main thread, which flags the running loader and builder.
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

public class Radio249560_PlaylistManager extends IntentService {
	
	private static final String TAG = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager";
	
	private static final String LOAD_ACTION = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// one day
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;
	
	/**
	 * Static, so it outlives any one service instance; it is replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand for a cancel intent; nothing in the shown code clears it.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and change these objects on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;	

	/**
	 * The prefix plus "action.LOAD" equals LOAD_ACTION, so intents built by createLoadIntent match
	 * the LOAD branch.
	 */
	public static String getActionPrefix() {
		return "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.";
	}

	public Radio249560_PlaylistManager() {
		super("Radio249560_PlaylistManager");
	}
	
	/**
	 * A max age of 0L turns off the age check in loadPlaylist, so a saved playlist is accepted
	 * however old. Without this extra, the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio249560_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}	
	
	/**
	 * Returns the playlist, or null when it is stale, missing, failed or cancelled, and sets the
	 * matching status as it goes. A cancelled load sets no status, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		PlaylistStatus nextStatus = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!( loader.isCancelled() || loader.hasFailed() ) ) {
					long age = currentTime - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age >
					// max gives STALE. A timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						nextStatus = PlaylistStatus.STALE;
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist and sends the broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					nextStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				nextStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				nextStatus = PlaylistStatus.ERROR_LOADING;
			}
			// a cancelled load leaves the status as it is
			if (nextStatus != null) {
				setStatus(nextStatus);
			}
		}
		return result;
	}

	/**
	 * Dispatches on the intent action. A CANCEL intent also arrives here after onStartCommand has
	 * handled it, and it does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				// A null or empty filename fails at once with ERROR_LOADING and no load is tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist theList = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, so a playlist that loaded
					// while a cancel came in is dropped and not stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (theList != null) {
						if (theList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only here on load success, so a failed load
							// keeps the previous playlist for EXPAND and SAVE.
							currentPlaylist = theList;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND, so
						// receivers can tell a stale cache from a missing file.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);									
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist theList = currentPlaylist;
				if (theList != null) {
					String playlistId = theList.id;
					// Every resource id defaults to 0 when its extra is absent.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedList = null;
					// Checked before any resources are read, so no building is done after a
					// cancel.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (theList != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while addTracks runs.
							expander = new PlaylistBuilder(theList.id, theList.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.title = theList.title;
								expander.imageUrl = theList.imageUrl;
								expander.description = theList.description;
								// The expanded list keeps the title, image and description of the
								// current one and gets tracks from the four arrays.
								expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Builder cancellation wins even if build returned a list.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedList);

						if (expandedList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// From here a SAVE writes the expanded playlist, not the one that was
							// loaded.
							currentPlaylist = expandedList;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedList, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// has neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A SAVE without a current playlist or filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_ACTION.equals(action)){
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader and writes it to the file. A null playlist, a
	 * null or empty filename, or an IOException each lead to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel or onDestroy acts on this save, not
			// on the earlier load.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					savedSuccessfully = true;
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					//playlist not saved
					e.printStackTrace();
				}
			}
		}
		if (!savedSuccessfully){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while an earlier intent is still in onHandleIntent. The intent is still passed to
	 * super, which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (CANCEL_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// The state is written directly, and loadPlaylist checks it through
					// isCancelled after load returns.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Uses commit, which is synchronous, so a getStatus call from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE); 
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored value is the enum name that
	 * setStatus wrote.
	 */
	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")){
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(Context context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	/**
	 * Reads the stored status, not the field, so callers outside the service can use it without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return 	playlistStatus == PlaylistStatus.LOADING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return 	playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this. The filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends broadcasts through this manager, and onCreate runs before any
        // intent is handled, so it is set in time.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is not marked cancelled while the status is SAVING, so a save in progress can
    	// finish.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isLoading() || loader.isSaving()) {
    			loader.state = PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
    /**
     * Lets other code set the shared playlist, so EXPAND or SAVE can run without a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
}
