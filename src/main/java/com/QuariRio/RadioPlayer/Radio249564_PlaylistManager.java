/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keyed by action strings built from ACTION_PREFIX. Each step writes a PlaylistStatus both to the
 * volatile status field and to a private SharedPreferences file, so the static readStatus helpers
 * can report progress to other components without binding to the service. Results go out as local
 * broadcasts. The static lastPlaylist carries the most recent loaded or expanded playlist between
 * requests, and EXPAND and SAVE both act on it. A CANCEL intent is caught in onStartCommand on the
 * main thread and flags the loader and builder that the worker thread is using.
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
 * This service contains some utility actions that the app provides (e.g. loading a playlist,
 * expanding a playlist, etc.).
 */
public class Radio249564_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate, so every broadcast sent from onHandleIntent or its helpers depends on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and setLastPlaylist and getLastPlaylist give other classes the same
     * access.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Also supplies the SharedPreferences file name, which is this prefix with its trailing dot
     * removed.
     */
    private static String ACTION_PREFIX = "com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.QuariRio.RadioPlayer.PlaylistManager.";
    /**
     * These volatile fields are written on the worker thread and read or changed from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before building an
     * expanded playlist.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last persisted status so broadcastError and the not-loaded broadcast can report
     * it without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Radio249564_PlaylistManager()
    {
        super("Radio249564_PlaylistManager");
    }
    
    /**
     * The intent carries the filename and a max age of zero; without that extra, onHandleIntent
     * would default to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio249564_PlaylistManager.class);
    	intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    	intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L); // zero disables the age check
    	return intent;
    }
    
    /**
     * Attempts to load the playlist from the given file.
     * If successful the loaded playlist is returned. Null is returned on failure or if the playlist is too old.
     * 
     * @return the playlist that was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	// Kept in the field rather than a local so onStartCommand and onDestroy can mark this
    	// loader cancelled while load runs.
    	store = new Playlist.PlaylistLoader();
    	if(store != null)
    	{
    		try
    		{
    			// Taken before the load, so time spent loading does not count toward the
    			// playlist's age.
    			long now = System.currentTimeMillis();
    			store.load(this, filename);
    			// A cancelled load returns without persisting a new status; a failed one
    			// persists ERROR_LOADING.
    			if(store.isCancelled() || store.hasFailed())
    			{
    				if(!store.isCancelled())
    					persistStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;  // null
    			}
    			
    			// Check if the locally loaded playlist is too old
    			long playlistAge = now - store.timestamp;
    			// Stale when the saved timestamp lies in the future or the age passes the limit;
    			// for example, with the one-day default of 86,400,000 ms, a file stamped
    			// 90,000,000 ms ago is rejected, while a limit of 0 skips the check entirely.
    			if(maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
    			{
    				persistStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			
    			playlist = store.getPlaylist(this);
    			persistStatus(PlaylistStatus.FRESH);
    	         
    			// Hand the loaded playlist to the audio service
    			AudioService.onPlaylistLoaded(playlist);
    		}
    		catch(FileNotFoundException e)
    		{
    			// A missing file is reported as NOT_FOUND, distinct from the ERROR_LOADING used
    			// for other I/O failures, and both cases leave playlist null.
    			persistStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    			persistStatus(PlaylistStatus.ERROR_LOADING);
    		}            
    	}
    	return playlist;
    }
    
    /**
     * Returns PlaylistStatus.UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	// Returned when the preferences are missing or hold no STATUS key.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			// The stored text must be a PlaylistStatus constant name, since valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    static void setLastPlaylist(Playlist playlist)
    {
    	lastPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist or a null or empty filename skips the save and falls through to the
    	// ERROR_SAVING path at the end.
    	if(playlist != null && filename != null && !"".equals(filename))
    	{
    		persistStatus(PlaylistStatus.SAVING);
    		// Wraps the playlist in a new loader and keeps it in store, so onDestroy can see
    		// isSaving while the write runs.
    		store = new Playlist.PlaylistLoader(playlist);
    		if(store != null)
    		{
    			try
    			{
    				store.save(this, filename);
    				persistStatus(PlaylistStatus.SAVED);
    				
    				Intent broadcastIntent = new Intent();
    	            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    	    		broadcaster.sendBroadcast(broadcastIntent);
    				// Returning here keeps a successful save away from the error status and
    				// broadcast below, which every other path reaches, including an IOException.
    				return;
    			}
    			catch(IOException e)
    			{
    				e.printStackTrace();
    			}
    		}        
    	}
    	persistStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void persistStatus(PlaylistStatus status)
    {
    	// Set before writing preferences so broadcastError, which reads this field, sends the
    	// status just persisted.
    	this.status = status;
    	SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must persist their final status before calling this.
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if(filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getLastPlaylist()
    {
    	return lastPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading too, so this returns true during either step.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// The loader is not marked cancelled while the status is SAVING; otherwise an active load
    	// or save is marked cancelled.
    	if(status != PlaylistStatus.SAVING)
    	{
    		if(store != null && (store.isLoading() || store.isSaving()))
        	{
        		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	
    	// A builder that is pending or still running is cancelled when the service is destroyed.
    	if(expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if((ACTION_PREFIX + "action.LOAD").equals(action))
            {
            	// Persisted as LOADING before any check, so an empty filename still moves the
            	// status from LOADING to ERROR_LOADING.
            	persistStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            	// A missing extra means a one-day limit: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            	
            	if(filename != null && !"".equals(filename))
            	{            		
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		
            		// Cancellation is checked first and overrides whatever status loadPlaylist
            		// persisted, so a cancelled load ends as CANCELLED_LOADING even if a playlist
            		// came back.
            		if(cancelled
            				|| (store != null && store.isCancelled())
            				|| (expander != null && expander.isCancelled()))
            		{
            			persistStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if(playlist != null)
            		{
    		            Intent broadcastIntent = new Intent();
    		            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            // Stored before the broadcast is sent, so a receiver calling
    		            // getLastPlaylist gets this playlist.
    		            lastPlaylist = playlist;
    		            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    		            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
    		    		broadcaster.sendBroadcast(broadcastIntent);
            		}
            		else
            		{
            			Intent broadcastIntent = new Intent();
    		            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
    		            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		        		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    		    		broadcaster.sendBroadcast(broadcastIntent);
            		}
            	}
            	else
            	{
            		persistStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if((ACTION_PREFIX + "action.EXPAND").equals(action))
            {
            	persistStatus(PlaylistStatus.EXPANDING);
            	
            	// Copied to a local so the rest of this branch works on one playlist even if
            	// setLastPlaylist changes the static field meanwhile.
            	final Playlist basePlaylist = lastPlaylist;
            	if(basePlaylist != null)
            	{
	            	final String baseId = basePlaylist.id;
			        
		        	// Each extra names a string-array resource; the default 0 is not a valid
		        	// resource id, so callers must supply all four.
		        	int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
		        	int descsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
		        	String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
		        	// An empty filename turns saving off; a null one still reads the flag, and
		        	// savePlaylist then ends in ERROR_SAVING.
		        	boolean saveAfterExpanding = "".equals(filename) ? false
		        			: intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
		        				        	
		        	Playlist playlist = null;
		        	if(cancelled)
		        	{
		        		persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, basePlaylist.id);
		        		return;
		        	}
		        	else if(basePlaylist != null)
		        	{
		        		Resources res = getResources();
		        		if(res != null)
		        		{
		        			// Built under the base playlist's id and name, so the expanded
		        			// playlist keeps the id that the broadcasts report.
		        			expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
		        			if(expander != null)
		        			{
		        				String filenames[] = res.getStringArray(filesResId);
		    					String titles[] = res.getStringArray(titlesResId);
		    					String descs[] = res.getStringArray(descsResId);
		    					String trackTypes[] = res.getStringArray(trackTypesResId);
		    					
		        				expander.title = basePlaylist.title;
		                        expander.author = basePlaylist.author;
		                        expander.description = basePlaylist.description;
		                        expander.imageUrl = basePlaylist.imageUrl;
		        				// Tracks from the four arrays are added alongside the base
		        				// playlist's title, author, description and image, and build
		        				// returns the new playlist.
		        				playlist = expander.addTracks(filenames, titles, descs, trackTypes).build();
		        			}
		        		}
		        	}
		        	
		        	// A cancel arriving during the build wins over any playlist the build
		        	// returned.
		        	if(expander != null && expander.isCancelled())
		        	{
		        		persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, baseId);
		        	}
		        	else if(playlist != null)
		        	{
		        		persistStatus(PlaylistStatus.EXPANDED);
		        		
		        		// Hand the expanded playlist to the audio service
		        		AudioService.onPlaylistExpanded(playlist);
		        		
		        		if(playlist != null)
		        		{
		        			Intent broadcastIntent = new Intent();
		    	            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	        	// Replaces lastPlaylist so a following SAVE or EXPAND acts on the
		    	        	// expanded playlist.
		    	        	lastPlaylist = playlist;
		    	            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
		    	    		broadcaster.sendBroadcast(broadcastIntent);
		        		}
		        		
		        		// Saving runs on this same worker thread after the expanded broadcast has
		        		// been sent.
		        		if(saveAfterExpanding)
		        			savePlaylist(playlist, filename);
		        	}
		        	else
		        	{
		        		persistStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, baseId);
		        	}
        		}
            	else
            	{
            		// With no playlist loaded there is nothing to expand, and the error broadcast
            		// carries neither a filename nor a playlist id.
            		persistStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if((ACTION_PREFIX + "action.SAVE").equals(action))
            {
            	// savePlaylist sets SAVING again itself, so this only changes the status seen
            	// before its input checks.
            	persistStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            	savePlaylist(lastPlaylist, filename);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only see it
            // after the current request finishes.
            if((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
            	cancelled = true;
	        	if(store != null)
	        	{
	        		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if(expander != null)
	        	{
	        		expander.cancel();
	        	}
            	// Stopping the service leads to onDestroy, which may cancel the loader and builder
            	// again if they are still active.
            	stopSelf();
            }
        }
        // The intent, CANCEL included, is still passed on so IntentService queues it;
        // onHandleIntent has no branch for CANCEL and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
