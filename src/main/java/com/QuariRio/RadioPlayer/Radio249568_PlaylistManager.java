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

//##############################################################################
/**
 * Loads, expands and saves playlists on the IntentService's worker thread and
 * reports the results through local broadcasts. Expanding a playlist involves
 * completing it with file-specific details (files, titles, descriptions and
 * track types) taken from string-array resources.
 */
public class Radio249568_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives a single service instance; IntentService stops itself when its
   * queue empties, so an instance field would be lost between intents.
   */
  private static Playlist currentPlaylist;

  /**
   * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the value last written by setStatus; other components read the persisted copy through
   * readStatus instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  static final String BROADCAST_ERROR = getActionPrefix()
      + "broadcast.ERROR";

  static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_LOADED";

  static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_NOT_LOADED";

  static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
      + "broadcast.PLAYLIST_EXPANDED";

  static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
      + "broadcast.PLAYLIST_SAVED";

  static final String EXTRA_FILENAME =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME";

  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

  static final String EXTRA_STATUS =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS";

  static final String EXTRA_PLAYLIST_ID =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID";

  static final String EXTRA_FILES_RES_ID =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  //****************************************************************************
  /**
   * Constructor.
   */
  public Radio249568_PlaylistManager()
  {
    super("Radio249568_PlaylistManager");
  }

  //****************************************************************************
  /**
   * Creates an intent for loading a playlist.
   * 
   * @param context
   *          the caller's context
   * @param playlistFileName
   *          the path to the playlist file
   * 
   * @return the intent
   */
  static Intent createLoadIntent(Context context, String playlistFileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio249568_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    // A max age of 0 disables the age check in loadPlaylist, so a playlist built by this intent
    // loads however old the file is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  //****************************************************************************
  /**
   * Loads a playlist from a file. Optionally limits the load to files newer 
   * than the specified age.
   * 
   * @return the playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      // FileNotFoundException is caught before IOException because it is a subclass; swapping the
      // order would not compile.
      try
      {
        // Taken before the load so a long load does not add to the measured file age.
        long loadStartTime = System.currentTimeMillis();
        loader.load(this, playlistFileName);

        // A cancelled load sets no status here; onHandleIntent reports the cancellation instead.
        // A failed load sets ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed())
        {
          // Load canceled.
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else
        {
          // A negative age means the file's timestamp is later than the load start; such a file
          // counts as stale when an age limit is set.
          long fileAge = loadStartTime - loader.timestamp;

          // Example: with maxAgeMillis 86400000 (one day), a file modified 3600000 ms before the
          // load is fresh, and one modified 90000000 ms before is stale.
          if (maxAgeMillis <= 0
              || (fileAge >= 0 && fileAge <= maxAgeMillis))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            // A stale load returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with status
            // STALE.
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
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

  //****************************************************************************
  /**
   * Returns the status of the current playlist-loading/expanding task, 
   * according to the currently set shared preference.
   * 
   * @return status
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is the action prefix without its trailing dot, and it must match
    // the name used in setStatus.
    SharedPreferences sharedPrefs = context.getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), 
        Context.MODE_PRIVATE);

    if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
    {
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", 
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  //****************************************************************************
  /**
   * Returns the action prefix.
   * 
   * @return action prefix
   */
  public static String getActionPrefix()
  {
    return "com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.";
  }

  //****************************************************************************
  /**
   * Returns the current playlist.
   * 
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  //****************************************************************************
  /**
   * Returns true if the playlist manager is expanding a playlist.
   * 
   * @param context
   *          the context used to read the status
   * 
   * @return true if the playlist manager is expanding a playlist
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  //****************************************************************************
  /**
   * Returns true if the playlist manager is loading or expanding a playlist.
   * 
   * @param context
   *          the context used to read the status
   * 
   * @return true if the playlist manager is loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  //****************************************************************************
  /**
   * Returns true if the playlist manager is saving or expanding a playlist.
   * 
   * @param context
   *          the context used to read the status
   * 
   * @return true if the playlist manager is saving or expanding a playlist
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  //****************************************************************************
  /**
   * Saves the playlist to the specified file. This method also runs
   * in the context of the IntentService's worker thread.
   * 
   * @param playlist
   *          the playlist to save
   * @param playlistFileName
   *          the name of the file in which to save the playlist
   */
  private void savePlaylist(Playlist playlist, String playlistFileName)
  {
    // An empty or missing file name is reported as an error broadcast and never reaches the
    // loader.
    if (playlist == null || playlistFileName == null
        || "".equals(playlistFileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);

      // Reuses the loader field, so onDestroy and onStartCommand can see a save in progress;
      // onDestroy leaves loader alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null)
      {
        try
        {
          loader.save(this, playlistFileName);

          setStatus(PlaylistStatus.SAVED);

          // Broadcast that we've saved the playlist.
          Intent playlistSavedIntent = new Intent();
          playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
          broadcastManager.sendBroadcast(playlistSavedIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFileName, null);
        }
      }
    }
  }

  //****************************************************************************
  /**
   * Sets the playlist-loading/expanding task status.
   */
  private void setStatus(PlaylistStatus status)
  {
    // The field keeps the status for this instance's broadcasts; the shared preference makes it
    // readable from other contexts through readStatus.
    this.status = status;
    SharedPreferences sharedPrefs = getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), 
        Context.MODE_PRIVATE);

    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();

      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a caller polling readStatus sees the new value as soon
        // as this returns.
        editor.commit();
      }
    }
  }

  //****************************************************************************
  /**
   * Sets the current playlist.
   * 
   * @param playlist
   *          the new current playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  //****************************************************************************
  /**
   * Broadcasts playlist error information.
   * 
   * @param playlistFileName
   *          optional playlist file name
   * @param playlistId
   *          optional playlist ID
   */
  private void broadcastError(String playlistFileName, String playlistId)
  {
    // Broadcast that we had an error handling the playlist.
    Intent playlistNotLoadedIntent = new Intent();
    playlistNotLoadedIntent.setAction(BROADCAST_ERROR);
    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports whatever status was set last, so callers must call setStatus before this.
    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());

    if (playlistFileName != null)
    {
      playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    }

    if (playlistId != null)
    {
      playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
  }

  //****************************************************************************
  /**
   * Does the initial setup business for the IntentService instance. Runs in the
   * context of the UI thread.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here because onHandleIntent and the broadcast helpers use it on the worker thread.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  //****************************************************************************
  /**
   * Does the tear-down business for the IntentService.
   */
  @Override
  public void onDestroy()
  {
    // Cancel any playlist load/expand tasks we may have going.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isLoading() || loader.isSaving()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  //****************************************************************************
  /**
   * Handles the load, expand and save intents. Runs in the context of a
   * background thread.
   * 
   * @param intent
   *          the load, expand, save, or cancel intent
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

        // The one-day default applies only when the extra is missing; createLoadIntent always
        // passes 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            24 * 60 * 60 * 1000L);
        Playlist playlist = null;

        if (playlistFileName == null || "".equals(playlistFileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
        else
        {
          playlist = loadPlaylist(playlistFileName, maxAgeMillis);

          // Cancellation is checked before the result, so a playlist that finished loading during
          // a cancel is still reported as cancelled.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced only on a successful load, after the cancel
              // check.
              setCurrentPlaylist(playlist);
              playlistLoadedIntent.putExtra(EXTRA_FILENAME,
                  playlistFileName);
              playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
              broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
          }
          else
          {
            // Broadcast that we couldn't load the playlist.
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
                playlistFileName);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the playlist stored by a previous load, not on data carried in the
        // intent.
        Playlist playlist = getCurrentPlaylist();

        // Without a loaded playlist there is nothing to expand.
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Captured before playlist may be set to null, so later error broadcasts can still name
        // the playlist.
        String playlistId = playlist.id;

        // Pull other required info out of the intent.
        int filesResId = intent
            .getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
            0);
        int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
            0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check, so savePlaylist reports the error when saving is
        // requested.
        boolean wantToSaveAfterExpanding = !"".equals(filename) 
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                false);

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          playlist = null;
          return;
        }
        else if (playlist != null)
        {
          Resources res = getResources();

          if (res != null)
          {
            // Set up the expander's initial state.
            expander = new Playlist.PlaylistBuilder(playlist.id, 
                playlist.name);

            if (expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // The current track and the modes are carried over so expanding does not reset the
              // user's place.
              expander.currentIndex = playlist.getCurrentIndex();
              expander.playOrder = playlist.playOrder;
              expander.repeatMode = playlist.repeatMode;
              playlist = expander.addTracks(files, titles, descriptions,
                  trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
        }

        // If we've bailed, broadcast the fact and exit.
        if (expander != null && expander.isCancelled() == true)
        {
          playlist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Called after setCurrentPlaylist, so AudioService receives the expanded playlist.
          setCurrentPlaylist(playlist);
          AudioService.onPlaylistExpanded(getCurrentPlaylist());

          if (playlist != null)
          {
            // Broadcast that we've expanded the playlist.
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
          }

          // If requested, save the playlist.
          if (wantToSaveAfterExpanding)
          {
            // Runs on the same worker thread, so the save finishes before the next queued intent
            // is handled.
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Set here and again inside savePlaylist, so the status shows SAVING even before its
        // argument checks.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();

        String playlistFileName = intent
            .getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, playlistFileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand().
      }
    }
  }

  //****************************************************************************
  /**
   * Processes the incoming onStartCommand.
   * 
   * @param intent
   *          the incoming load, expand, save, cancel, or no intent
   * @param flags
   *          start command flags
   * @param startId
   *          start command ID
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here on the main thread because onHandleIntent would only see it after
    // every intent already queued.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;

      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
        expander.cancel();
      }

      // The intent is still passed to super, so it is queued and reaches onHandleIntent, which
      // ignores it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
