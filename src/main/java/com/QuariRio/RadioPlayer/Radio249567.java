package com.QuariRio.RadioPlayer;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener, so row taps, long presses and button presses all arrive in this class.
 */
public class Radio249567 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // ---- Constants ----

    private static final String PREFS_NAME = "com.QuariRio.RadioPlayer.AudioActivity";
    /**
     * List scroll position and the playback snapshot are kept through getPreferences, a file
     * private to this activity, and written by savePlaylistState.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Play order and repeat mode go to the separate shared file named by PREFS_NAME through
     * getPrefs; getPlaylistMode reads the play order back with Enum.valueOf, so only PlayOrder
     * constant names may be stored under this key.
     */
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for onSaveInstanceState; onCreate reads each one back, where an absent boolean reads as
     * false and an absent string as null.
     */
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOW_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Despite its name this key holds the AudioItem Parcelable whose info lookup was in progress,
     * not a flag; onCreate treats its presence as a lookup still to finish.
     */
    private static final String BUNDLE_KEY_TRACK_INFO_PENDING = "GettingTrackInfo";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_OPTIONS_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST_DESC = "TrackInfoShoutcast";

    /**
     * Menu group ids: onCreateContextMenu puts the action in the group id and the playlist
     * position in the item id, and onContextItemSelected splits them the same way.
     */
    private static final int CONTEXT_GROUP_RINGTONE_BASE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND_BASE = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND_BASE = 3;
    private static final int CONTEXT_GROUP_SHARE_BASE = 4;
    private static final int CONTEXT_GROUP_INFO_BASE = 6;

    /**
     * These action ids are also matched against the group id, so their values must stay apart from
     * the group constants above; 11 to 19 do not overlap 1 to 6.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AS_NEXT = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Each sound type uses its own code both as the runtime permission request code and as the
     * selector in applyTrackSound and onRequestPermissionsResult, so the grant result knows which
     * RingtoneManager type to apply.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * replaying the stored sound request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // Player type value passed to the audio service for this activity.
    private static final int RADIO_PLAYER_TYPE = 3;

    // One day.
    private static final long LOAD_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Lower-cases the literal, so it always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // ---- Activity singleton / AndromoActivity overrides ----

    private static boolean enabled = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable asks it with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set from the vibrant swatch color in onToolbarSwatchReady and painted onto the control bar
     * background.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the candidate parent activity class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249567_activity_title);
    }

    // ---- Member fields ----

    int appNameRes = -1;

    /**
     * Remember which sound request and which row are waiting on a permission across the dialog and
     * system round trips; -1 in both means nothing is pending, and every cancel, result or
     * completion path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced in onStart with the value stored by PodcastPreferences, so the STREAM default holds
     * only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text shown as the track title; setTrackTitle keeps it current and it is saved in the
     * bundle so the title survives recreation.
     */
    private String statusText;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the visible one
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * ARGB defaults: white at alpha 0xDF, that is 223 of 255; applyToolbarColor overwrites these
     * once the theme or swatch color is known.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * Each flag gates one sound entry both when onCreateContextMenu builds the menu and when
     * onContextItemSelected handles it, so a false flag blocks the action even if a stale menu
     * item is chosen.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * When set and no explicit track is waiting, the first station is played once a bound service
     * and a playlist are both present; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from the bindService call in onStart until onStop; together with serviceBound it keeps
     * onStart from binding twice while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set when the activity is retaining state across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Content of the track info dialog: showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and the bundle carries them across recreation so the dialog can be
     * refilled without a new lookup.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Station index from the AutoPlayTrack intent extra, -1 when absent; whichever of
     * onServiceConnected or refreshPlaylistView first sees both service and playlist consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Item whose info lookup is running; non-null between the context menu pick and showTrackInfo,
     * and saved in the bundle so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True when the resource arrays need expanding by the playlist manager; decides between file
     * loading and direct building, and whether onStop and onRestart involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * Compared with an item's URL by hasChangedHtml and carried across recreation in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Running lookup for the info dialog; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * shareVisible governs the toolbar share action; shareAllowed governs the per-row share entry
     * in the context menu.
     */
    private boolean shareVisible = true;
    private boolean shareAllowed = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * May be swapped for the service's own Playlist instance in onServiceConnected, after which
     * index, play order and state changes made here are made on the object the service plays.
     */
    private Playlist playlist;

    /**
     * Background reconciliation of cache entries, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Found lazily only when a Stopped broadcast arrives and dropped in onStop; every use checks
     * for null, and progressUpdater falls back to currentTimeView while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached lookup of the title view; onStop and playTrack set it back to null, which is also
     * what tells updatePlaybackUi to refresh the title text.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Next visibility for the blinking time view: true means the next tick makes it visible.
     */
    private boolean titleBlinking = false;

    /**
     * Created with the default constructor on the thread that builds the activity, so runnables
     * posted here run on that thread's Looper; track info results go through it before touching
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // ---- Services ----

    private AudioService audioService;
    /**
     * Set only in the connection callbacks; true means audioService holds the instance handed back
     * through the binder.
     */
    private boolean serviceBound = false;
    /**
     * On connect, updates the UI, reconciles the two playlists and only then consumes any pending
     * auto-play; the order matters because playTrack hands this activity's playlist field to the
     * service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            // Later steps check audioService for null before using it.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this list starts the time blink at once, so the paused
            // look appears without waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds the same non-empty list, so the activity
                // adopts the service's instance and points the adapter at it; the service holds
                // nothing or an empty list, so it is given this one; or it holds a different list,
                // which is left untouched.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                }
                // An explicit index wins over autoPlayPending; both are cleared after one play so
                // a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Opens the cache file, queues a load of this screen's cache data and only then starts
     * CacheSyncTask, which reads cache entries on a background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.requestLoad("Radio249567_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and both services through this field from
            // doInBackground.
            cacheSyncTask.activity = Radio249567.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheSession = null;
        }
    };
    private ServiceHolder cacheSession;

    // ----

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; a non-null value
     * means registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // ----

    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spin was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved in the bundle.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; set for expandable lists.
     */
    private boolean needRefresh;

    // ----

    // Toggles the time display on and off while blinking.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible and records the opposite
            // state for the next tick; with no time view found yet the tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
                titleBlinking = !titleBlinking;
            }
        }
    });

    // ---- Playlist helpers ----

    private Playlist.PlayOrder getPlaylistMode() {
        // Precedence: stored preference, then this playlist's order, then the service's order,
        // then SEQUENTIAL. A stored name that is not a PlayOrder constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.PlayOrder playOrder = null;
        String savedOrder = getPrefs().getString(PREFS_KEY_PLAYLIST_MODE, null);
        if (savedOrder != null) {
            playOrder = Playlist.PlayOrder.valueOf(savedOrder);
        }
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Asks the playlist manager service to expand the resource arrays into a playlist; the answer
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249567_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio249567/radio_playlist_888861_605259_249567";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The template playlist is published through the manager's static slot before
        // startService, so it is already in place when the EXPAND intent is delivered.
        Radio249567_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids go into the intent, so its size does not depend on how many tracks the
        // arrays hold.
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249567_track_files);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249567_track_titles);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249567_track_descriptions);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249567_track_types);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249567_playlist.json");
        // Asks for the expanded result to be written under the same file name that loadPlaylist
        // and savePlaylist pass.
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spin now, or flags it for when the menu item exists.
        updateRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, and consumes any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249567);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll index comes from the activity-private preferences written by
        // savePlaylistState, 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, preparing, or paused on a
                // different list, so it never interrupts something already playing. Example: the
                // service is playing another station, so it is neither stopped, preparing nor
                // paused, and nothing starts; the request is still cleared below.
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the order to this playlist and to the service's playlist, which may be the same
     * object, persists the enum name, and shows msg only if it is non-empty, which the options
     * menu's null never is.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String msg) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.playOrder = playOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, playOrder.name());
                // commit writes synchronously, so the order is stored before any later
                // getPlaylistMode call reads it.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Repeat changes go through the service's setter, then to this playlist, then to the shared
     * preferences; a null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Requests the saved playlist file from the manager with a maximum age; the result comes back
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.action.LOAD", null, this,
                Radio249567_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249567_playlist.json");
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service nothing happens; with a service that has no playlist yet, the loaded one
        // is simply handed over below.
        if (audioService != null && loadedPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.init();
                // When the service's list still matches, only its playback state is copied over.
                // When it is a different list altogether, the method returns and the service keeps
                // its own.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise the playing item is searched in the loaded list by
                    // identity, then by URL. Example: service index 3 but the playing station now
                    // sits at 5 in the new list, so indexOf returns 5 and the loaded list is moved
                    // there.
                    int svcPlaylistIndex = svcPlaylist.getCurrentIndex();
                    if (svcPlaylistIndex == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(svcPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem svcCurrentItem = audioService.getCurrentItem();
                        if (svcCurrentItem != null) {
                            svcPlaylistIndex = loadedPlaylist.indexOf(svcCurrentItem);
                            if (svcPlaylistIndex == -1) {
                                svcPlaylistIndex = loadedPlaylist.indexOfUrl(svcCurrentItem.url);
                            }
                        } else {
                            svcPlaylistIndex = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, leaving the loaded list at its own
                    // current index.
                    if (loadedPlaylist.isValidIndex(svcPlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(svcPlaylistIndex);
                    }
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    // ---- UI helpers ----

    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the single cached Toast gets the new text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back presses
     * and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * Pause shows only when playing and the service's list is this one; in every other case play
     * shows. Buttons are looked up lazily in case they were not yet found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingAndActive = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playingAndActive = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingAndActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingAndActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A foreground of -1 means none was supplied: the color is then read from the toolbar theme
     * attribute, and if that attribute is absent the previous toolbarTextColor stays.
     * toolbarIconColor is derived from the text color through the theme's tint.
     */
    private void applyToolbarColor(int toolbarForeground) {
        if (toolbarForeground == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarForeground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                toolbarTextColor = toolbarForeground;
            }
        } else {
            toolbarTextColor = toolbarForeground;
        }
        toolbarIconColor = toolbarTextColor;
        int themeAttr2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr2 != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr2), toolbarTextColor);
        }

        // Apply to music controls
        ImageView play_icon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but replaces its color with the toolbar text
        // color.
        if (play_icon != null) {
            play_icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_icon = (ImageView) findViewById(R.id.pause);
        if (pause_icon != null) {
            pause_icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(toolbarTextColor);
        }
        TextView track_time = (TextView) findViewById(R.id.time_current);
        if (track_time != null) {
            track_time.setTextColor(toolbarTextColor);
        }
        ImageView stop_icon = (ImageView) findViewById(R.id.stop);
        if (stop_icon != null) {
            stop_icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ---- Track info ----

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Both are cleared on the caller's thread before posting, so a recreation after this point
        // does not restart the lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to handler so it runs on the activity's thread whatever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing the progress dialog makes onCreateDialog
                    // build a fresh one for the next lookup.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String extraStuff = "";
                    // Statistics appear only for real stream data: the StreamInfo.empty() value is
                    // compared by reference and gets the plain title. Example: item title
                    // "Station" and song "Tune" give "Station", two line separators, then "Tune".
                    if (info != null && info != StreamInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio249567.this.trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
                        } else {
                            Radio249567.this.trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // online is an int here; any non-zero value counts as online.
                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(status);
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        extraStuff = sb.toString();
                    } else {
                        Radio249567.this.trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and scrolling starts at the top for each new item.
                    Radio249567.this.trackInfoShoutcast = extraStuff;
                    Radio249567.this.trackInfoArtist = "";
                    Radio249567.this.trackInfoAlbum = "";
                    Radio249567.this.trackInfoYear = "";
                    Radio249567.this.trackInfoDescription = item.description;
                    Radio249567.this.trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the views; it is also saved
                    // in the bundle.
                    Radio249567.this.showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Example: lastBadHtml null and
     * url "x" gives true; a null url gives false. onPrepareDialog uses false to skip the stream
     * lookup and open the dialog with empty info.
     */
    private boolean hasChangedHtml(String url) {
        boolean hasChangedHtml = false;
        if (url != null && !url.equals(lastBadHtml)) {
            hasChangedHtml = true;
        }
        return hasChangedHtml;
    }

    // ---- Ringtone / sound ----

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's explicit grant; on earlier versions
        // it is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen;
     * onActivityResult replays the request with the stored values when that screen returns.
     * Declining or cancelling clears both fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio249567.this.permissionRequestCode = -1;
                        Radio249567.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app rather than the
                        // general list.
                        permissionsIntent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                        Radio249567.this.startActivityForResult(permissionsIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        Radio249567.this.permissionRequestCode = -1;
                        Radio249567.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio249567.this.permissionRequestCode = -1;
                Radio249567.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permissionRequestMessage, onClickListener, onCancelListener);
    }

    /**
     * Second permission stage, storage write. Granted means the sound is set at once and the
     * pending fields cleared. Not granted with a rationale due shows an explanation first;
     * otherwise the permission is requested straight away. In both request paths the fields stay
     * set for onRequestPermissionsResult.
     */
    private void applyTrackSound(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio249567.this.permissionRequestCode = -1;
                                Radio249567.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field's value at click time as the request code, which
                                // still holds the code stored above unless another path reset it.
                                ActivityCompat.requestPermissions(Radio249567.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio249567.this.permissionRequestCode);
                                break;
                            default:
                                Radio249567.this.permissionRequestCode = -1;
                                Radio249567.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio249567.this.permissionRequestCode = -1;
                        Radio249567.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            // The result arrives in onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Unknown codes set nothing, but the pending fields are still cleared below.
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_PERMISSIONS_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and for ringtones a phone radio. Only when all pass does SetRingtoneService get the item,
     * the playlist folder and the RingtoneManager type; each failure shows a long toast.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which reports the could-not-get-item
                // error.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName2 = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName2), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds
                    // proceed on devices without it.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // device with no phone radio, yields false.
        boolean hasTelephony = tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    // ---- Lifecycle and Android overrides ----

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no vibrant swatch; the control bar background is then left alone while the text
        // color is still applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout mainView = (LinearLayout) findViewById(R.id.music_controls);
            if (mainView != null) {
                mainView.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 here makes applyToolbarColor resolve the color from the theme.
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used for all three receivers, so only broadcasts sent within
        // this process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249567_activity_title);

        View view = null;
        // The stub reserves the control bar slot and is filled with the radio controls layout;
        // with NO_ID as inflated id, the inflated root keeps the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick here; the lookups stay lazy because the same fields are
        // also filled elsewhere.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code calls getAdapter on it without
        // null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameRes is -1 only on first creation of this instance; it supplies the app title for
        // share texts.
        if (appNameRes == -1) {
            appNameRes = AppTitles.getDefaultId(this);
        }

        // ---- Restore saved state ----

        boolean trackInfoInProgress = false;
        // trackInfoInProgress becomes true if the info dialog was open or a lookup was pending,
        // and then changes the max age passed to loadPlaylist below from one day to 0.
        if (savedInstanceState != null) {
            trackInfoInProgress = savedInstanceState.getBoolean(BUNDLE_KEY_SHOW_TRACK_INFO);
            showingTrackInfo = trackInfoInProgress;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_TRACK_INFO_PENDING);
            if (pendingTrackInfoItem != null) {
                trackInfoInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST_DESC);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // The saved title text is shown again right away, before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_OPTIONS_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        // Get new intent values.
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning nothing is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three paths: manager idle and list expandable, so the saved file is loaded and the
        // refresh action shown; manager idle and list plain, so the playlist is built from
        // resources now and shown; manager busy, so the activity waits for its broadcast, working
        // out expandability only on a fresh start since the bundle supplied it otherwise.
        if (!Radio249567_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249567_track_types,
                    R.array.Radio249567_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is one day normally, 0 when track info was showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoInProgress ? LOAD_PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio249567/radio_playlist_888861_605259_249567";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio249567_track_files,
                        R.array.Radio249567_track_titles,
                        R.array.Radio249567_track_descriptions,
                        R.array.Radio249567_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                // A plain list is complete at once, so it goes straight to the view without the
                // manager.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249567_track_types,
                        R.array.Radio249567_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion still running from before recreation keeps the refresh spin going.
            if (Radio249567_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded only when a display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 resolves the text color from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ----

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is already pending.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent bindIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this,
                        AudioService.class);
                // The player type extra tells the service which kind of screen is binding.
                bindIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
                // completes the setup.
                bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache bind has no pending flag; cacheBound turns true only in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // ----

        if (audioReceiver == null) {
            // Player events: state, now-playing text, position, track change and errors, all
            // dispatched by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Ringtone service results: success and error.
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // ----

        updatePlaybackUi();
    }

    /**
     * Managed dialogs: each id is built here once and reused until removeDialog; onPrepareDialog
     * runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the info
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so the dialog is not recorded as open
                        // in the saved state.
                        Radio249567.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio249567.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog; with no task running the
                // cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing and stops rescheduling
     * otherwise. Position -1 means no position: the seek bar gets -1 and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // setTimeText has just looked up currentTimeView, so the repost goes through
                    // that view when the seek bar is absent.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Acts only with a bound service playing this list. The title is written only while
     * trackTitleView is null, which onStop and playTrack arrange; the progress loop starts only
     * while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks only whether the service's list is this one, not whether audio is playing; false when
     * either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playlistMatches = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                playlistMatches = true;
            }
        }
        return playlistMatches;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar or removed; the refresh action stays only when
     * needRefresh is set, and a spin requested before it existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * handled decides whether the superclass also sees the item. Shuffle cases leave it false, and
     * repeat cases set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop goes through an intent to the service's own class and stop action, not a
                // direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text precedence: the service's now-playing text as "listening to" unless it is
            // the no-track placeholder, plus the item URL when shareable; otherwise the current
            // playlist item as described by describeItem; otherwise "listening to" with the app
            // title.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeItem(playlist.getCurrentItem());
                }
                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, appNameRes)) : trackTitle;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // Scroll and playback state are saved before the expansion replaces the playlist.
                savePlaylistState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // ---- Item click events ----

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries the action as group id and the row position as item id. Nothing is
        // added for an invalid position, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_INFO_BASE, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE_BASE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND_BASE, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND_BASE, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE_BASE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position comes from the item id; -1 goes to the superclass unhandled.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case CONTEXT_GROUP_RINGTONE_BASE:
                if (ringtoneAllowed) {
                    // The write-settings permission is settled first; applyTrackSound then handles
                    // the storage permission and the actual setting.
                    if (canWriteSettings()) {
                        applyTrackSound(RINGTONE_PERMISSIONS_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, position);
                    }
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION_SOUND_BASE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM_SOUND_BASE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(ALARM_SOUND_PERMISSIONS_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSIONS_REQUEST, position);
                    }
                }
                break;

            // An empty description falls back to the listening-to text with the app title.
            case CONTEXT_GROUP_SHARE_BASE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String title = describeItem(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppTitles.getTitle(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only the item is recorded here; onPrepareDialog starts the lookup when the progress
            // dialog shows.
            case CONTEXT_GROUP_INFO_BASE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLive();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AS_NEXT: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Every PendingIntent gets a fresh IdGenerator code, because
                        // PendingIntents with equal intents and equal request codes are treated as
                        // the same and extras alone do not tell them apart.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String trackTitle = item.title;
                        // The PLAY intent carries the index, player type, playlist id and manager
                        // prefix so the service can locate and play this list's track; a nested
                        // PendingIntent lets it reload the saved playlist file.
                        Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (pl != null) {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249567_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", trackTitle);
                        }
                        // Request an intent to load the playlist so that it can be saved with the cache item.
                        Intent loadIntent = Radio249567_PlaylistManager.createLoadIntent(this, "Radio249567_playlist.json");
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With the cache bound the download is requested directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(item.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Plain download: only downloadable, non-live items, with AUTOPLAY false in the
            // fallback intent.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.url);
                        } else {
                            Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only on the row that is the current item of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Resetting the current item also stops playback; any item gets its stored progress
            // set to 0 when the cache is bound. The list redraws only if something changed.
            case CONTEXT_MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy directly, or through a DELETE intent when the cache is not
            // bound.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.url);
                        } else {
                            intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every recognised group returns true even when its checks skipped the action.
        return true;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the URL for shareable
     * items, falls back to the URL alone without a title, and wraps the result in the listening-to
     * string. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
     * null item yields the listening-to text around an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (item.isShareable()) {
                    description = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    description = title;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Dispatches by view id: transport buttons send intents to the bound service, the shuffle
     * indicator toggles play order, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF with a toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this list first, so the play intent starts it even if
                    // another list was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null) {
                        // Plays from this list's current index, or 0 when there is no playlist.
                        playIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", playIndex);
                    startIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist is true only with a bound service, so audioService is
                // non-null in this branch. Otherwise only the local selection moves and the list
                // redraws.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlayOrder playOrder = getPlaylistMode();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat state is read from this playlist, OFF when there is none.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback snapshot whenever the screen leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: EXPANDED status reruns the expansion, SAVED reloads the
        // file with the one-day max age, any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio249567_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a lookup is running; onCreate reads its presence
        // as a lookup to restart.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_TRACK_INFO_PENDING,
                    pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOW_TRACK_INFO, showingTrackInfo);
        // Scroll is captured only while the dialog shows and its view has the scroll view;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
                }
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST_DESC, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY,
                refreshSpinning);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_OPTIONS_ACTION,
                needRefresh);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE,
                playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code applies its sound type to pendingTrackIndex, the row stored by
        // applyTrackSound. Unknown codes go to the superclass, and the pending fields are cleared
        // for every code.
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being carried across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen's result code is not used; the permission is checked directly. When
        // granted and a request is still stored, it is replayed through applyTrackSound; otherwise
        // the request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    applyTrackSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show, so a reused dialog shows the current field values.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Each section's heading, divider and text show together only when its text is
                // non-empty and hide together otherwise; the title falls back to a no-title
                // string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout; ScrollView clamps
                            // scrollTo to its content, which is not yet measured at this point.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO: {
                // pendingTrackInfoItem is set by the context menu, or restored from the saved
                // bundle after recreation. Without it, the dialog is dismissed with a
                // failure toast.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams: stream info is fetched only when hasChangedHtml allows;
                    // otherwise the dialog opens with empty info. Other items: assets are read
                    // through a file descriptor, anything else remotely.
                    if (item.type.isLive()) {
                        if (hasChangedHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio249567StreamInfoCallback(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Radio249567TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Asset paths are relative to the playlist folder when it has
                                    // one. Example: folder "tracks" and url "a.mp3" open
                                    // "tracks/a.mp3".
                                    url = folder + "/" + url;
                                }
                                // openFd fails for compressed assets as well as missing ones.
                                // Either case goes to the fallback below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // On failure the lookup state is cleared before posting the
                                // fallback, so a recreation does not retry it.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio249567TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, such as a dialog recreated with nothing to look up,
                    // the error handler is posted instead.
                    handler.post(new Radio249567TrackInfoError(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Radio249567_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The task's loop checks isCancelled on each step, so cancelling here ends it early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending is unbound here as well, and both flags are reset so the
        // next start binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound is cleared here as well as in the disconnect callback, so onStart binds
        // again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // ---- Refresh animation ----

    private void updateRefreshAnimation() {
        // With the menu item present, its action view is expanded now and the flag cleared;
        // without it the flag is set so onCreateOptionsMenu can start the spin later.
        boolean spinning;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    /**
     * Collapses the spinner if shown and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // ---- Helpers ----

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the bundle keeps the latest
        // title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lazily caches currentTimeView; progressUpdater and the blink runnable rely on this lookup
     * having run.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // ---- Playlist actions ----

    private void playTrack(int position) {
        // The index is set even when nothing plays, so the list selection moves. The item comes
        // from the adapter at that position, and playback starts only with a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes the next updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent also binds, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // ---- Playlist persistence ----

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when no row is fully visible, along with the
        // playback state name and current index when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent is sent,
     * as in refreshPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.action.SAVE", null, this,
                Radio249567_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249567_playlist.json");
        Radio249567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ---- Helper classes ----

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles player broadcasts only while the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts about this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state extra must be a PlaybackState constant name; valueOf throws otherwise.
            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: new title, pause button shown, blink stopped with the time
                    // visible, progress zeroed.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped: progress zeroed, play button shown, blink stopped, and the title
                    // cleared unless it already shows the no-track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: a full refresh, which also restarts the progress loop, then the
                    // pause button and a steady time display.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused: the play button shows and the time display starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list redraws after every state change so row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                int progress;
                if (seekBar != null) {
                    // A missing position reads as 0.
                    progress = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                } else {
                    progress = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                }
            } else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder.
                if (title != null && title.length() != 0) {
                    // While stopped, keep the current title text instead of the broadcast one.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Loaded and expanded results both replace this playlist with the manager's, force repeat OFF
     * with the stored play order, reconcile with the service and redraw. Only the loaded path
     * saves and updates the playback UI; the expanded path ends the refresh spin. A NOT_LOADED
     * result falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = false;
                // autoPlay is computed against the old playlist before the field is replaced: true
                // when the service has no list or the same list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio249567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // autoPlay is true only with a non-null service, so audioService is present
                    // here.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio249567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.QuariRio.RadioPlayer.Radio249567.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI, by stopping the spin.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player on a background thread,
     * returning whether the list needs a redraw; onPostExecute does the redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio249567 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean reloadList = false;
            if (playlist != null && activity.cacheService != null) {
                // Storage and network state are sampled once per run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without this list playing, the comparison target for each row is
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem selected = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled each step so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSelectedItem = item.isSameAs(selected);
                            // Only entries the cache reports as downloaded are examined.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // A saved entry counts as present only with storage
                                    // available and a non-empty path whose file exists.
                                    // Otherwise it is marked unsaved.
                                    boolean exists = storageAvailable && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                    if (!exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        reloadList = true;
                                    }
                                } else {
                                    // An unsaved DOWNLOADED entry becomes saved if its file
                                    // exists, otherwise its state resets to NONE; either way the
                                    // list is marked for redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = storageAvailable && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                        if (exists) {
                                            activity.cacheService.setSaved(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        reloadList = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when online, and only for
                                // downloadable non-live items.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isSelectedItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        reloadList = true;
                                    }
                                }
                            }
                            // The current item's status is rewritten from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playlistIsPlaying && isSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(uri, state);
                                    reloadList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    reloadList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no playback statuses are
                    // changed.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean exists = storageAvailable && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                    if (!exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        reloadList = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = storageAvailable && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                        if (exists) {
                                            activity.cacheService.setSaved(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        reloadList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(reloadList);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws only when not cancelled and a change was reported.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean reloadList = (Boolean) result;
            if (!isCancelled() && reloadList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
