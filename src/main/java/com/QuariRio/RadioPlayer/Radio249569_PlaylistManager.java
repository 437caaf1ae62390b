/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each step's status is written to shared preferences, so other components can poll it
 * through the static helpers, and each outcome is sent as a local broadcast. A LOAD reads a named
 * playlist, can reject it as stale, and makes it the static current playlist. An EXPAND builds a
 * new playlist from the current one plus tracks taken from four resource string arrays, makes it
 * current, and can then save it. A SAVE writes the current playlist to a file. A CANCEL is acted
 * on in onStartCommand, before it is queued.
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

public class Radio249569_PlaylistManager extends IntentService {

  /**
   * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
   * onStartCommand and onDestroy to cancel it; volatile makes the latest instance visible across
   * those threads.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * In-memory copy of the last value given to setStatus; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast report it in their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by onStartCommand and never reset, so once a CANCEL arrives, every later LOAD or
   * EXPAND handled by this service instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Static, so it outlives a single service instance; a successful LOAD or EXPAND replaces it, and
   * EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;

  /** Constructor. */
  public Radio249569_PlaylistManager() {
    super("Radio249569_PlaylistManager");
  }

  /**
   * MAX_AGE of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without this
   * extra defaults to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD",
        null, context, Radio249569_PlaylistManager.class);
    intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", playlistFileName);
    intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader neither failed nor was cancelled and the data passes
   * the age check; otherwise returns null with the status set. A cancelled load leaves the status
   * at LOADING, and onHandleIntent then reports the cancellation.
   */
  private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from the start of the request.
        // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds max and the
        // result is STALE; a timestamp in the future gives a negative age, which is also stale.
        long nowMillisecs = System.currentTimeMillis();
        loader.load(this, name);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageMillisecs = nowMillisecs - loader.timestamp;
          // Only a positive max age enables the staleness check
          if (maxAgeMillisecs > 0L
              && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
              playlist = null;
              setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent makes it current and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        playlist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Static so any context can query the status without a reference to the service; it returns
   * UNKNOWN until a status has been stored. Enum valueOf throws if the stored string is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(
        "com.QuariRio.RadioPlayer.Radio249569.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * A null playlist or a null or empty name goes straight to ERROR_SAVING. An IOException falls
   * through to the same error path, because only the success branch returns early.
   */
  private void savePlaylist(Playlist p, String name) {
    if (p != null && name != null && !"".equals(name)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, name);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(name, null);
  }

  /**
   * commit writes synchronously, so the new status is stored before the next step runs and before
   * any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences preferences = getSharedPreferences(
        "com.QuariRio.RadioPlayer.Radio249569.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the status field for its STATUS extra, so setStatus must be called first; every caller
   * does so.
   */
  private void broadcastError(String playlistName, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());
    if (playlistName != null) {
      intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", playlistName);
    }
    if (playlistID != null) {
      intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * This and the two helpers below read the stored status rather than the field, so they work from
   * outside the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status field is SAVING the loader is left alone; otherwise a loader still loading
    // or saving is marked cancelled.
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
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String name = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the intent carries no max age; createLoadIntent always passes 0
        // instead.
        long maxAgeMillisecs = intent.getLongExtra(
            "com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (name == null || "".equals(name)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(name, null);
          return;
        }
        Playlist playlist = loadPlaylist(name, maxAgeMillisecs);
        // A CANCEL processed on the main thread during loadPlaylist shows up here through the
        // flag, the loader state or the builder.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(name, null);
          return;
        } else if (playlist != null) {
          if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, so receivers that call getCurrentPlaylist get the playlist
            // named in the intent.
            currentPlaylist = playlist;
            localIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", name);
            localIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(localIntent);
          }
        } else {
          // Reached when no playlist came back and nothing was cancelled; the STATUS extra carries
          // the reason set by loadPlaylist.
          Intent intent2 = new Intent();
          intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          intent2.addCategory(Intent.CATEGORY_DEFAULT);
          intent2.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS", status.name());
          intent2.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", name);
          localBroadcastManager.sendBroadcast(intent2);
        }
      } else {
        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
          Playlist newPlaylist = null;
          setStatus(PlaylistStatus.EXPANDING);
          // Taken once so that the id used in error broadcasts and the builder input come from the
          // same playlist.
          Playlist basePlaylist = currentPlaylist;
          if (basePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          String playlistId = basePlaylist.id;
          int filesResID = intent.getIntExtra(
              "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResID = intent.getIntExtra(
              "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResID = intent.getIntExtra(
              "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResID = intent.getIntExtra(
              "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String playlistFileName =
              intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME");
          // False when the file name is empty or the flag is absent. A null file name still passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(playlistFileName)
              && intent.getBooleanExtra(
              "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else {
            if (basePlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // The builder starts with the base playlist's id and name, copies its metadata,
                // then appends tracks from the four arrays taken position by position.
                expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                if (expander != null) {
                  String[] filesArray = res.getStringArray(filesResID);
                  String[] titlesArray = res.getStringArray(titlesResID);
                  String[] descriptionsArray = res.getStringArray(descriptionsResID);
                  String[] trackTypesArray = res.getStringArray(trackTypesResID);
                  expander.title = basePlaylist.title;
                  expander.author = basePlaylist.author;
                  expander.description = basePlaylist.description;
                  expander.genre = basePlaylist.genre;
                  newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                      .build();
                }
              }
            }
          }
          // Catches a CANCEL that reached expander.cancel() in onStartCommand while the build was
          // running.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {
            if (newPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is given the new expanded playlist.
              AudioService.onPlaylistExpanded(newPlaylist);
              if (newPlaylist != null) {
                Intent ii = new Intent();
                ii.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                ii.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                ii.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                localBroadcastManager.sendBroadcast(ii);
              }
              if (saveAfterExpanding) {
                savePlaylist(newPlaylist, playlistFileName);
              }
              return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
          // savePlaylist sets SAVING again itself; with no current playlist it reports
          // ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra(
              "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME"));
          return;
        }
        // The CANCEL has already been handled by onStartCommand before it got to this queue.
        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
          // do nothing, handled in #onStartCommand
        }
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
   * intent is still being handled. super then queues the CANCEL as well, and onHandleIntent
   * ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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
