/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, reporting each outcome
 * through local broadcasts and persisting progress as a PlaylistStatus in private shared
 * preferences that the static getters read back. A load reads a file through a PlaylistLoader,
 * rejects it when older than a maximum age, hands it to AudioService and stores it in the static
 * currentPlaylist. An expand rebuilds currentPlaylist with tracks from four string-array resources
 * and can save the result, and a save writes currentPlaylist to a file, so both need an earlier
 * load or setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the main
 * thread, which reaches the loader and expander the worker thread is using; this is why those
 * fields are volatile.
 */
package com.QuariRio.RadioPlayer;

import static com.QuariRio.RadioPlayer.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249558_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names share this prefix, but the extras below use a different prefix
	 * without the Radio249558 segment, so senders must use the constants themselves.
	 */
	private static final String ACTION_PREFIX = "com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.";
	//actions
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    //broadcast actions
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    //extras
    private static final String EXTRA_FILENAME = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_FLAG = "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * setStatus stores the status name in this private preferences file under PREFS_KEY_STATUS,
     * and getStatus reads it back without needing the service instance.
     */
    private static final String PREFS_NAME = "com.QuariRio.RadioPlayer.Radio249558.PlaylistManager"; 
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    //the current playlist will either have been loaded or expanded or replaced
    //by another playlist that was loaded and not expanded
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast below goes through it, so results reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Replaced by loadPlaylist and savePlaylist on the worker thread, and read by onStartCommand
	 * and onDestroy on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never reset, so once set, every later load or expand
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Starts as UNKNOWN for each new instance, while the preferences may still hold the status
     * left by an earlier one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio249558_PlaylistManager() {
    	super("Radio249558_PlaylistManager");
    }

    /**
     * The current status name is attached so receivers can tell which stage failed; the file name
     * and id are added only when non-null.
     */
    private void broadcastError(String fileName, String id) {
    	
    	Intent notFoundIntent = new Intent();
    	notFoundIntent.setAction(Radio249558_PlaylistManager.ACTION_ERROR);
    	notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	notFoundIntent.putExtra(Radio249558_PlaylistManager.EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		notFoundIntent.putExtra(Radio249558_PlaylistManager.EXTRA_FILENAME, fileName);
    	}
    	if (id != null) {
    		notFoundIntent.putExtra(Radio249558_PlaylistManager.EXTRA_PLAYLIST_ID, id);
    	}
    	broadcastManager.sendBroadcast(notFoundIntent);
    	
    }
    
    /**
     * Returns a playlist only when the load succeeded, was not cancelled and is fresh; otherwise
     * it returns null and leaves the reason in the status. Example: with maxAgeMillisecs 86400000
     * (one day) and a file timestamp 25 hours before currentTime, age is 90000000, so the status
     * becomes STALE. A timestamp later than currentTime gives a negative age and is also stale,
     * and a maximum of 0 turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		 
    	Playlist playlist = null;
    	
    	// Stored in the field before loading so a cancel arriving through onStartCommand can reach
    	// it during the load.
    	this.loader = new Playlist.PlaylistLoader(); 
    	
    	if (this.loader != null) { 
	    	// note I assume that this method is not run on the UI thread (that it is an AsynchTask or an IntentService).
	    	try {
	    		// note the time so the age of the loaded file can be checked
	    		long currentTime = System.currentTimeMillis();
	    		loader.load(this, fileName);
	    		// A cancelled load returns null without setting a status, so the status keeps
	    		// LOADING unless the caller sets another; a failed load sets ERROR_LOADING.
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			if (loader.hasFailed()) {
	    				setStatus(ERROR_LOADING);
	    			}
	    			//discard the result of this load
					return playlist;
				}
				// The timestamp is read from the loader after load has run.
				long age = currentTime - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
					// this file is too old
	    			setStatus(STALE);
					return null;
				} else {
					// got the playlist
		    		playlist = loader.getPlaylist(this);
		    		setStatus(FRESH);
	    			// AudioService receives the playlist here, before onHandleIntent makes it
	    			// currentPlaylist.
	    			AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				
			} catch (FileNotFoundException e) {
    			// This catch comes first because FileNotFoundException is an IOException, and a
    			// missing file gets its own NOT_FOUND status.
    			setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(ERROR_LOADING);
			} 
    	}
    	
		return playlist;
		
	}
    
	/**
	 * A max age of 0 skips the age check, whereas a load intent without this extra falls back to
	 * one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio249558_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf turns the stored name
     * back into its constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	
    	PlaylistStatus status = UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(Radio249558_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(Radio249558_PlaylistManager.PREFS_KEY_STATUS)) {
    		String statusName = prefs.getString(Radio249558_PlaylistManager.PREFS_KEY_STATUS, UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
		return status;
    	
    }
    
	/**
	 * Receivers can use this prefix to match the broadcast actions this service sends.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * currentPlaylist is static, so a playlist set here is what later expand and save intents work
	 * on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio249558_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(Radio249558_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(Radio249558_PlaylistManager.PREFS_KEY_STATUS, value.name());
    			editor.commit();
    		}
    	}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		
		// Starts true so every path that does not finish a save, whether a null or empty argument
		// or an IOException, ends in ERROR_SAVING and an error broadcast.
		boolean error = true;
		
	    if (playlist != null && fileName != null && !"".equals(fileName)) {
	    	setStatus(SAVING);
			// The loader field now wraps the playlist being saved; onDestroy leaves it running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
    		try {
				loader.save(this, fileName);
				error = false;
	    		setStatus(SAVED);
	    		// broadcast saved
		    	Intent notFoundIntent = new Intent();
		    	notFoundIntent.setAction(Radio249558_PlaylistManager.ACTION_PLAYLIST_SAVED);
		    	notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	notFoundIntent.putExtra(Radio249558_PlaylistManager.EXTRA_FILENAME, fileName);
		    	broadcastManager.sendBroadcast(notFoundIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    
	    if (error) {
    		setStatus(ERROR_SAVING);
    		broadcastError(fileName, null);
	    }
	    
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like isLoading and isSavingOrExpanding, this reflects the persisted status rather than live
	 * worker state.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = Radio249558_PlaylistManager.getStatus(context);
		expanding = status == EXPANDING;
		return expanding;
	}
	
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = Radio249558_PlaylistManager.getStatus(context);
		// An expand also counts as loading here.
		loading = status == LOADING || status == EXPANDING;
		return loading;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		loading = status == SAVING || status == EXPANDING;
		return loading;
	}

	@Override
    public void onCreate() {
       super.onCreate();
       // Obtained in onCreate, which runs before any intent is handled, so onHandleIntent can
       // always broadcast.
       broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
    	// cancel the loader if not saving, and the expander
    	if (status != SAVING) {
	    	if (loader != null) {
		    	if (loader.isLoading() || loader.isSaving()) {
			    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
	/**
	 * Handles one intent at a time on the worker thread, dispatching on the action.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	// LOADING is persisted before the extras are read, so isLoading is true for the
            	// whole load.
            	setStatus(LOADING);
            	
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	if (fileName != null && !"".equals(fileName)) {
            		
            		Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            		
            		// A cancel discards even a successful load, whether it came through the flag,
            		// the loader, or an expander left from an earlier expand.
            		if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
            			setStatus(CANCELLED_LOADING);
	            		broadcastError(fileName, null);
            			return;
            		}
            		
            		if (playlist != null) {
	            		// playlist was loaded
    					if (playlist != null) {
		            		// broadcast loaded
					    	Intent loadedIntent = new Intent();
					    	loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// currentPlaylist is replaced only when a load succeeds.
				    		currentPlaylist = playlist;
					    	loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					    	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcastManager.sendBroadcast(loadedIntent);
    					}
	            	} else {
			    		// broadcast not loaded
				    	Intent notFoundIntent = new Intent();
				    	notFoundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				    	notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status here is the one loadPlaylist left, such as NOT_FOUND, STALE
				    	// or ERROR_LOADING.
				    	notFoundIntent.putExtra(EXTRA_STATUS, status.name());
				    	notFoundIntent.putExtra(EXTRA_FILENAME, fileName);
				    	broadcastManager.sendBroadcast(notFoundIntent);
	            	}
            	} else {
            		// A missing or empty file name is reported as a load error without touching
            		// the loader.
            		setStatus(ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(EXPANDING);
            	
           		Playlist playlist = null;
           		
            	String id = null;
           		if (currentPlaylist != null) {

               		id = currentPlaylist.id;

                	// Each resource id defaults to 0 when the intent lacks that extra.
                	int filesresId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String fileName = intent.getStringExtra(EXTRA_FILENAME);
                	
                	// A null file name passes the empty-string test, so with the flag set
                	// savePlaylist receives null and reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(fileName) 
                			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_FLAG, false);	
                	
                	// Checking the flag first skips reading resources when a cancel already
                	// arrived.
                	if (cancelled) {
                		setStatus(CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylist.id);
	            		return;
                	} else if (currentPlaylist != null) {
                		Resources resources = this.getResources();
	            		if (resources != null) {
	            			// The new builder starts from the current playlist's id and name, and
	            			// the base and image fields are copied before the resource tracks are
	            			// added.
	            			expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
		            		if (expander != null) {
		        	            String[] files = null;
		        	            String[] titles = null;
		        	            String[] descriptions = null;
		        	            String[] trackTypes = null;

		        	            files = resources.getStringArray(filesresId);
		        	            titles = resources.getStringArray(titlesResId);
		        	            descriptions = resources.getStringArray(descriptionsResId);
		        	            trackTypes = resources.getStringArray(trackTypesResId);

			            		expander.baseUrl = currentPlaylist.baseUrl;
			            		expander.basePath = currentPlaylist.basePath;
			            		expander.imageUrl = currentPlaylist.imageUrl;
			            		expander.imagePath = currentPlaylist.imagePath;
		        	            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
	            		}
	            	} 
            		

                	// This catches a cancel that arrived while the builder was running.
                	if (expander != null && expander.isCancelled()) {
	            		// don't do anything if cancelled
                		setStatus(CANCELLED_EXPANDING);
	            		broadcastError(null, id);                		
	            		return;
        			}

                	if (playlist != null) {
                		setStatus(EXPANDED);
                		// This is called before currentPlaylist is switched to the expanded
                		// playlist, so the service is handed the expanded playlist directly.
                		AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null) {
                			// broadcast expanded
                	    	Intent expandedIntent = new Intent();
                	    	expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                	    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	    	currentPlaylist = playlist;
                	    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	    	broadcastManager.sendBroadcast(expandedIntent);
                		}
                		// The save runs after the expanded broadcast, so the status moves on from
                		// EXPANDED to SAVED or ERROR_SAVING.
                		if (saveAfterExpanding) {
                			savePlaylist(playlist, fileName);
                		}
                	} else {
                		// The builder produced no playlist.
                		setStatus(ERROR_EXPANDING);
                		broadcastError(null, id);
                	}
            	} else {
            		// No playlist has been loaded or set to expand.
            		setStatus(ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(SAVING);
        	    String fileName = intent.getStringExtra(Radio249558_PlaylistManager.EXTRA_FILENAME);
        	    // Saves the static currentPlaylist; when none exists, savePlaylist reports
        	    // ERROR_SAVING.
        	    savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// done in onStartCommand();
            } 
        	
        }
    }
    
	/**
	 * Runs on the main thread as each intent arrives, so a cancel acts at once on work the worker
	 * thread is doing; the cancel intent is still queued and then ignored by onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
            stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
        
}
