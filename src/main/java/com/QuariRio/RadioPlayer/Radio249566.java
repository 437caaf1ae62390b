/*
 * Drives a radio screen built from a RecyclerView list of the playlist's tracks, play, pause and
 * stop buttons, a time readout and a track-info dialog, all backed by two bound services.
 * AudioService plays a Playlist and AudioCacheService keeps downloaded copies; the activity binds
 * both in onStart, hands them its playlist, and unbinds in onStop. The playlist is either built
 * straight from resource arrays or obtained from Radio249566_PlaylistManager, which is started
 * with LOAD, EXPAND or SAVE intents and answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a list refresh and a service sync.
 * AudioServiceReceiver keeps buttons, title and time in step with playback, and CacheSyncTask
 * reconciles cache entries in the background once the cache service connects.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and receives the list adapter's
 * row clicks through onItemClick and context-menu requests through onCreateContextMenu, so the
 * adapter never talks to the services directly.
 */
public class Radio249566 extends com.QuariRio.RadioPlayer.AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean appEnabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    int sourceId = -1; // resolved from the app in onCreate while -1
    private int toolbarColor;
    /**
     * The list's current playlist. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded playlist, and on bind it may be swapped for the service's own object when
     * both describe the same playlist, so index and state changes made by the service show up
     * here.
     */
    private Playlist playlist;
    /**
     * Set to true as soon as the bind is requested in onStart, not when it completes, so it also
     * guards against binding twice; onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a bind
     * request in flight; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none.
     * Whichever of onServiceConnected or refreshList first sees both a playlist and a service
     * consumes it and resets it to -1, so the track is started at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private MenuItem refreshMenuItem;
    private boolean refreshPending; // refresh action was requested before action icon was ready
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * when the playlist is expandable and is kept across recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Colour applied to the control icons and texts by applyToolbarColor; controlTintColor is
     * derived from it through the toolbar theme.
     */
    private int controlColor;
    private int controlTintColor;
    private ServiceHolder dataHelper;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    /**
     * Background pass started when the cache service connects and cancelled in onStop, so it never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track-info dialog (dialog 2) is open; the OK button and cancel clear it, and
     * it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private Toast toast;
    /**
     * Content of the track-info dialog, filled by showTrackInfo, drawn by onPrepareDialog and
     * written to the bundle in onSaveInstanceState so a rotation keeps the text and scroll
     * position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to start
     * the fetch, and cleared when the result arrives, the fetch is cancelled or the activity is
     * destroyed.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read or written off the main thread. A live item whose URL equals
     * it skips the network fetch in onPrepareDialog and shows empty stream info instead.
     */
    volatile String lastBadHtml;
    /**
     * pendingRequestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType holds the playlist index of the chosen item; both are -1 when no ringtone
     * request waits for a permission answer.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    private boolean retainingInstance;
    private PlayerType playerType;
    private boolean textBlinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; showTrackInfo and onPrepareDialog use it to run dialog work later on that thread.
     */
    private final Handler handler;
    private BlinkController blinkTask;
    /**
     * Screen rotation captured in onCreate from the default display; -1 until then.
     */
    private int rotation;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    /**
     * Sets default colours and flags and builds the callback objects that the lifecycle methods
     * later pass to bindService and post on views.
     */
    public Radio249566() {
        // White with an alpha of 0xDF, used until applyToolbarColor replaces it with a theme or
        // swatch colour.
        this.controlColor = 0xDFFFFFFF;
        this.controlTintColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.textBlinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Each run flips the time text between visible and invisible and records the next state in
        // textBlinkOn, so repeated runs make the time blink while playback is paused;
        // BlinkController decides when runs happen.
        this.blinkTask = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (textBlinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    textBlinkOn = !textBlinkOn;
                }
            }
        });
        // Connection for AudioService. On connect it refreshes the display, reconciles playlists
        // and starts any pending auto-play; the order matters because playTrack needs audioService
        // set and the playlist handed over.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, which is unwrapped here rather
                // than talking to the service through binder calls.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // updateProgress does nothing unless the service already plays this activity's
                // playlist, so a fresh service only gets its display updated once playback starts.
                updateProgress();
                // A service that is already paused when the bind completes starts the time text
                // blinking, as a Paused broadcast does.
                if (audioService != null && isPlaybackActive() && audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
                // With an empty service the activity's playlist is handed over; with the same
                // playlist the activity adopts the service's object and repoints the adapter so
                // the highlighted row follows the service. A service busy with a different
                // playlist is left alone.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(Radio249566.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (Radio249566.this.playlist.isSameAs(servicePlaylist)) {
                        Radio249566.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the intent wins over the generic pending flag; both
                    // are cleared so refreshList does not start playback again.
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
                // Only the flag is cleared; audioService keeps its reference, which lets playTrack
                // rebind later through its bindService branch.
                serviceBound = false;
            }
        };
        // Connection for AudioCacheService. The cache files are opened and the sync task started
        // here because CacheSyncTask reads audioCacheService and does nothing until it is set.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.openCache("audio_cache.dat");
                audioCacheService.requestLoad("Radio249566_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                dataHelper = null;
            }
        };
        // One tick of the time display: reads the position, where -1 means none and shows "0:00",
        // then reposts itself after 1000 ms only while the service is playing, so the loop ends on
        // its own after pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            // Unlike the text, the seek bar receives the raw -1 position in this
                            // branch.
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast, which
     * PlaylistManagerReceiver handles; meanwhile updateRefreshItem expands the refresh item's
     * action view.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio249566_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio249566" + "/" + "radio_playlist_888861_605259_249566";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The built playlist is handed to the manager through its static current playlist before
        // the service is started, so the EXPAND intent itself carries only resource IDs and the
        // file name.
        Radio249566_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249566_track_files);
        expandIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249566_track_titles);
        expandIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249566_track_descriptions);
        expandIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249566_track_types);
        expandIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249566" + "_playlist.json");
        expandIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.updateRefreshItem();
    }

    /**
     * Starts a LOAD of the saved playlist file, passing how old, in milliseconds, a saved copy may
     * be. PlaylistManagerReceiver receives PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.LOAD", null, this, Radio249566_PlaylistManager.class);
        loadIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249566" + "_playlist.json");
        loadIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the scroll position saved by savePreferences and finally
     * handles any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio249566));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Mode 0 is private; getPreferences uses a file specific to this activity, separate from
        // the shared file returned by getPrefs.
        final SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            final int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, preparing, or paused on a different
        // playlist; a playing service, or one paused on this playlist, is left as it is.
        // autoPlayTrack is cleared either way so it is tried once.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = this.playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = this.playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, read and written by the
     * play-order and repeat-mode helpers.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored order, else the playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        final String stored = this.getPrefs().getString("PLAYLIST_MODE", null);
        // A stored string that is not the name of a PlayOrder constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.PlayOrder playOrder = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.playOrder;
            }
            else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            }
            else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object, persists it with a synchronous commit and shows the message unless it is null
     * or empty.
     */
    private void setPlaylistMode(final Playlist.PlayOrder playOrder, final String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the activity's playlist through
     * the field, then is persisted like the play order; null or empty messages show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the manager returns
     * -1, along with the playback state name and current index of the playlist; nothing is saved
     * before the layout manager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = (SharedPreferences.Editor)preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist isSameAs this activity's playlist. It gates display
     * updates and broadcasts so another screen's playback does not drive these controls.
     */
    private boolean isPlaybackActive() {
        final boolean hasService = this.audioService != null;
        final boolean hasPlaylist = this.playlist != null;
        boolean active = false;
        if (hasService && hasPlaylist) {
            if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                active = true;
            }
        }
        return active;
    }

    /**
     * Keeps the text in statusText, which onSaveInstanceState stores and the Stopped and
     * now-playing handlers compare against; the view is looked up lazily and cached.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The time view is found on first use and cached; a layout without it makes the call a no-op.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Before API level 23 there is no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending ringtone request and asks the user to allow writing system settings. OK
     * opens the system screen for this package with request code 50, resumed in onActivityResult;
     * Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio249566.this.pendingRequestCode = -1;
                        Radio249566.this.pendingRequestType = -1;
                        break;
                    }
                    // -1 is the dialog's positive button and -2 the negative one.
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                        Radio249566.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio249566.this.pendingRequestCode = -1;
                        Radio249566.this.pendingRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio249566.this.pendingRequestCode = -1;
                Radio249566.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Records the request, then checks the external storage write permission, where any value
     * other than 0 means not granted. Without it, the permission is requested directly or after a
     * rationale dialog, using the menu group as request code so onRequestPermissionsResult can map
     * it back. With it, the ringtone is set at once.
     */
    private void saveWithPermission(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
            else {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Radio249566.this.pendingRequestCode = -1;
                                Radio249566.this.pendingRequestType = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio249566.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio249566.this.pendingRequestCode);
                                break;
                            }
                            case -2: {
                                Radio249566.this.pendingRequestCode = -1;
                                Radio249566.this.pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio249566.this.pendingRequestCode = -1;
                        Radio249566.this.pendingRequestType = -1;
                    }
                });
            }
        }
        else {
            // Groups map to ringtone types 1, 2 and 4; for example alarm group 3 on the item at
            // index 5 calls setRingtoneFromItem(5, 4).
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtoneFromItem(pendingRequestType, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingRequestType, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(pendingRequestType, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * itemIndex is a playlist index and ringtoneType is a ringtone type of 1, 2 or 4. Any other
     * type makes getRingtoneTypeName throw on the error paths.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid item, not a
        // live stream, and telephony for a phone ringtone. Only when all pass is
        // SetRingtoneService started with the item, the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise phone type 0, which is no
     * phone radio, means none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display-name strings and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameRes = 0;
        Label_0018:
        {
            switch (ringtoneType) {
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
                case 1: {
                    nameRes = R.string.ringtone;
                    break Label_0018;
                }
                case 2: {
                    nameRes = R.string.notification_sound;
                    break Label_0018;
                }
                case 4: {
                    nameRes = R.string.alarm_sound;
                    break Label_0018;
                }
            }
        }
        return this.getString(nameRes);
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise refreshPending
     * is set so onCreateOptionsMenu repeats the call once the item is available.
     */
    private void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.refreshPending = (this.refreshMenuItem == null);
    }

    /**
     * Collapses the refresh item's action view and drops any deferred request so a later menu
     * creation does not expand it again.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * A colour of -1 means take the text colour of the toolbar theme, keeping the current colour
     * when no theme attribute resolves; any other value is used directly. The result tints play,
     * pause and stop and colours the title and time text.
     */
    private void applyToolbarColor(final int controlColor) {
        if (controlColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.controlColor = controlColor;
        }
        this.controlTintColor = this.controlColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the current playlist to the manager and starts a SAVE to the same JSON file that LOAD
     * reads; the PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.action.SAVE", null, this, Radio249566_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249566" + "_playlist.json");
        Radio249566_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Marks the track current, looks it up through the adapter and, when both the item and a
     * service exist, hands the playlist to the service and starts it with a play intent carrying
     * the index. startService keeps playback running independently of the binding.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) ((AudioListAdapter)adapter).getItem(currentIndex) : null;
        if (audioItem != null && this.audioService != null) {
            final Context context = this;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, context, this.audioService.getClass());
            intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", currentIndex);
            context.startService(intent);
            // Clearing the cached title view makes the next updateProgress call set the title from
            // the service's now-playing text.
            this.trackTitleView = null;
            // Reached when a service reference remains but the connection flag is false, as after
            // onServiceDisconnected; the play intent then also serves as the bind intent and
            // onServiceConnected finishes the update.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                context.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateProgress();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays this
     * playlist; 8 hides a view and 0 shows it.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaybackActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service when it plays this playlist, and starts
     * the once-per-second progressUpdater loop while it is playing. A service without a track
     * shows "0:00".
     */
    private void updateProgress() {
        if (this.audioService != null && this.isPlaybackActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Fills the track-info fields from the item and optional stream info, then on the handler
     * closes the progress dialog (3) and opens the info dialog (2). With a platform separator of
     * "\n", title "Jazz" and song "Blue" give "Jazz\n\nBlue"; the stream block lists status,
     * listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio249566.this.removeDialog(3);
                    String trackInfoShoutCast;
                    // Null or empty stream info leaves only the item title and an empty stream
                    // block, which onPrepareDialog then hides.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String line = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio249566.this.trackInfoTitle = audioItem.title + line
                                    + line + streamInfo.getSongTitle();
                        } else {
                            Radio249566.this.trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutCast = Radio249566.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + Radio249566.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + line + Radio249566.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + line + Radio249566.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + line + Radio249566.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    } else {
                        Radio249566.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutCast = "";
                    }
                    Radio249566.this.trackInfoShoutcast = trackInfoShoutCast;
                    Radio249566.this.trackInfoArtist = "";
                    Radio249566.this.trackInfoAlbum = "";
                    Radio249566.this.trackInfoYear = "";
                    Radio249566.this.trackInfoDescription = audioItem.description;
                    Radio249566.this.trackInfoScrollY = 0;
                    Radio249566.this.showingTrackInfo = true;
                    Radio249566.this.showDialog(2);
                    Radio249566.this.isDifferentFromLast(audioItem.url);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. If the service's
     * playlist no longer matches the old one and is not the same as the new one, the method
     * returns without touching the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item still equals the playing item;
                    // otherwise the playing item is looked up in the new playlist by item, then by
                    // URL, and -1 leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list can show the
                // right state before the service reports again.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty path; otherwise the cache path for
     * that entry must exist on disk.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Builds share text such as "Song (Artist, 1999) url", wrapped in the listening_to string.
     * Missing parts are skipped, so artist "A" with year "1999" and no album gives "Song (A,
     * 1999)"; the URL is added only for shareable items, and an item without a title falls back to
     * its URL.
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            description = audioItem.title;
            if (description != null && description.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (audioItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.url;
                }
            }
            else {
                description = "";
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * A null URL counts as not different.
     */
    private boolean isDifferentFromLast(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * One Toast is reused so repeated messages replace the shown text instead of queueing separate
     * toasts; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, which callers tell apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio249566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent is reachable under the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed and a
     * request is pending, saveWithPermission continues with the storage permission check; if
     * writing is still refused the request is dropped. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Label_0046:
        {
            if (requestCode == 50) {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode == -1 || this.pendingRequestType == -1) {
                        break Label_0046;
                    }
                    this.saveWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestType = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 without a playlist; pause and stop just send the service
     * actions. Previous and next go to the service when it plays this playlist, and otherwise only
     * move the local index and redraw the list so the highlighted row follows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final Context context = this;
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, context, this.audioService.getClass());
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    context.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    context.startService(new Intent(this.audioService.getPauseAction(), null, context, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    context.startService(new Intent(this.audioService.getStopAction(), null, context, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaybackActive()) {
                    context.startService(new Intent(this.audioService.getPreviousAction(), null, context, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter;
                    if ((adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaybackActive()) {
                    context.startService(new Intent(this.audioService.getNextAction(), null, context, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter;
                    if ((adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffled, so the toggle always moves
                // between SEQUENTIAL and SHUFFLE.
                if (this.getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    default: {
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the playlist index set in onCreateContextMenu and the group picks the
     * action: 1 to 3 set a ringtone type, 4 shares, 6 shows track info, 11 to 19 download, play,
     * pause, stop, reset progress or delete. An id of -1 and unknown groups go to the superclass;
     * disabled features and failed lookups still report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean cacheChanged = false;
                menuGroups:
                switch (groupId) {
                    case 1:
                        // Ringtone requests first need permission to write system settings, then
                        // the storage permission; requestWriteSettings and saveWithPermission keep
                        // the group and index pending across the permission screens.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.saveWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.saveWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.saveWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    final String description = this.describeItem(audioItem);
                                    // An empty description falls back to "listening to" with the
                                    // app title for this source id.
                                    final String shareText = description.length() == 0
                                            ? this.getString(R.string.listening_to,
                                            AppTitles.getTitle(this, this.sourceId)) : description;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        // Each PendingIntent gets its own request code, so this
                                        // play request and the playlist load request do not
                                        // replace each other or earlier pending intents.
                                        final int requestCode = IdGenerator.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = audioItem.title;
                                        // Download-then-play: the play intent is wrapped in a
                                        // PendingIntent and handed to the cache, which can fire it
                                        // once the file is ready; it carries the index, playlist
                                        // id, manager prefix and, when present, the title.
                                        final Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio249566_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Radio249566_PlaylistManager.newLoadIntent(this,
                                                "Radio249566_playlist.json");
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service takes the download directly;
                                            // otherwise AudioCacheService is started with a
                                            // DOWNLOAD intent carrying the autoplay flag and the
                                            // pending play intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                                                // These breaks leave only the inner switch, so they
                                                // fall through to the event and title lookups before
                                                // returning true.
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        // Download without autoplay, by direct call when bound or
                                        // by a DOWNLOAD intent with AUTOPLAY false otherwise; live
                                        // and non-downloadable items fall through as handled with
                                        // no action.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(audioItem.url);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.url);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Both groups play the chosen item through playTrack.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            case 16: {
                                // Pause and stop act only on the item the service is currently
                                // playing from this playlist; any other row is ignored.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 18: {
                                // For the current track playback is stopped first; in both
                                // branches the item's cache progress is set back to 0 and the list
                                // redrawn when the cache service is available.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getItemUrl(itemId), 0);
                                        }
                                        cacheChanged = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getItemUrl(itemId), 0);
                                        cacheChanged = true;
                                    }
                                    if (cacheChanged) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(audioItem.url);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info is fetched in two steps: the item is parked in pendingTrackItem and
                // dialog 3 opened, and onPrepareDialog starts the matching fetch task.
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up controls, list and restored dialog state, then decides how to obtain the playlist,
     * either directly from resources or through the playlist manager, whose later broadcast
     * completes the setup.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio249566_activity_title);
        // The control strip is inflated from a ViewStub; an inflated id of -1 leaves the inflated
        // layout's own id in place, and the stub is hidden if inflation returns nothing.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = AppTitles.getDefaultId(this);
        }
        boolean wasShowingTrackInfo = false;
        // Restores the track-info dialog state; a parked pendingTrackItem also counts as a showing
        // dialog, which changes the playlist load age below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // The auto-play index is taken from every launch intent, including re-creations.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is idle, an expandable playlist is loaded, accepting a saved copy up
        // to one day old (86,400,000 ms is 24 × 60 × 60 × 1000) or passing an age of 0 when track
        // info was showing; a plain playlist is built from the resource arrays and shown at once.
        if (!Radio249566_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249566_track_types, R.array.Radio249566_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                final long maxAgeMillis = (!this.showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio249566" + "/" + "radio_playlist_888861_605259_249566";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Radio249566_track_files, R.array.Radio249566_track_titles, R.array.Radio249566_track_descriptions, R.array.Radio249566_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is still loading or expanding, the activity waits for its
            // broadcast; expandability is recomputed only on a fresh start because the bundle
            // already restored it, and an expansion in progress shows the refresh indicator.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249566_track_types, R.array.Radio249566_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio249566_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // Stream 3 is the music stream, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows the track info in a view kept in trackInfoView so onPrepareDialog can fill
     * it; dialog 3 is an indeterminate "getting track info" spinner whose cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling only acts while a fetch task exists; cancel(true) allows the
                        // task's thread to be interrupted.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
        }
    }

    /**
     * Share is shown as an always-visible action (flag 2) with its own icon, or removed when
     * hidden. The refresh item is kept only when needRefreshAction is set, and a refresh requested
     * before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each entry uses the row position as item id and a group number that onContextItemSelected
     * dispatches on; invalid positions get no entries, and an item without data gets a generic
     * header and no track-info entry.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops references to the pending item and service before
     * the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Runs each time a dialog is about to show. For dialog 3 it starts the fetch that suits the
     * item; for dialog 2 it fills the info view, hiding every section whose text is null or empty.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                if (this.pendingTrackItem != null) {
                    final AudioItem pendingTrackItem = this.pendingTrackItem;
                    // Live items query the stream through StreamInfoTask unless their URL matches
                    // lastBadHtml, in which case empty stream info is shown immediately.
                    if (pendingTrackItem.type.isLive()) {
                        if (this.isDifferentFromLast(pendingTrackItem.url)) {
                            this.pendingTrackItem = pendingTrackItem;
                            final TrackResolveListener trackResolveListener = new TrackResolveListener(this, pendingTrackItem);
                            this.trackInfoTask = new StreamInfoTask(trackResolveListener);
                            this.trackInfoTask.execute(new String[] { pendingTrackItem.url });
                        }
                        else {
                            this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                        return;
                    }
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, pendingTrackItem);
                    if (pendingTrackItem.isAsset()) {
                        this.trackInfoTask = new AssetInfoTask(trackInfoCallback);
                        try {
                            final String assetFileName = pendingTrackItem.url;
                            // Asset paths are resolved under the playlist folder when one is set;
                            // folder "music" with URL "a.mp3" opens "music/a.mp3".
                            String assetPath = this.playlist.folder;
                            if (assetPath != null && !"".equals(assetPath)) {
                                assetPath = assetPath + "/" + assetFileName;
                            }
                            else {
                                assetPath = assetFileName;
                            }
                            this.trackInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch is abandoned and a fallback
                            // task is posted with the item, so the dialog still gets an answer.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, pendingTrackItem));
                            }
                        }
                    }
                    else {
                        this.trackInfoTask = new RemoteInfoTask(trackInfoCallback);
                        this.trackInfoTask.execute(new String[] { pendingTrackItem.url });
                    }
                }
                else if (this.handler != null) {
                    // Dialog 3 without a pending item, as after a recreation that restored none,
                    // posts an error task instead of fetching.
                    this.handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has been laid out; an
                        // immediate scrollTo could be clipped by the unmeasured ScrollView.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
        }
    }

    /**
     * Items that set handled to false, including the two shuffle entries after they change the
     * order, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first so the refreshed list can reopen at the same row.
            case R.id.refresh: {
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text, ignoring the no-track
            // placeholder, plus the current item's URL when shareable; without a service track it
            // describes the playlist's current item, and an empty result falls back to the app
            // title.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                if (description.length() != 0) {
                    shareText = description;
                }
                else {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppTitles.getTitle(this, this.sourceId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission and map to ringtone types 1, 2 and 4;
     * pendingRequestType carries the item index, and a result of 0 in the first slot means
     * granted. The pending request is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestType, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Coming back to a stopped activity re-runs an expansion if the manager's last status was
     * EXPANDED, or loads a saved copy up to one day old if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio249566_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; the dialog's scroll offset is captured from the live view
     * only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent and AudioCacheService, then registers the three local
     * receivers. The flags set before each bind keep a repeated onStart from binding twice, and
     * each receiver is registered only if onStop has released it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Local broadcasts stay inside this process; the DEFAULT category is added to each
            // filter.
            final IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the display immediately in case the service was already bound and playing.
        this.updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers, mirroring onStart. Cached
     * views are dropped so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio249566_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 leaves the control strip's background unchanged; the foreground is passed
     * on, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foregroundColor);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to the audio service's broadcasts only while it plays this activity's playlist,
     * updating buttons, time, title and blinking for each state and redrawing the list after a
     * state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // Paused starts the time blinking; Playing, Stopped and Preparing stop it and
                // leave the time visible. Stopped also resets time and seek bar and blanks the
                // title unless it already shows the no-track text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        updateProgress();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                            break;
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter;
                if ((adapter = recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0, so the display falls back to the start.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string; while the service is stopped, new text is
                // blanked unless the title already shows the no-track string.
                String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if (!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action) && "com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager: a loaded or expanded playlist replaces the
     * current one with repeat OFF and the stored play order, is synced to the service and redrawn;
     * a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = false;
            if ("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because the check compares the
                // service's playlist with the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playlistMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio249566_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again; the expanded path skips this because
                    // EXPAND was sent with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    // A service paused on this playlist restarts the blinking, as a Paused
                    // broadcast would.
                    if (audioService != null && isPlaybackActive() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playlistMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio249566_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if (!"com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.QuariRio.RadioPlayer.Radio249566.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs handling here, hiding the refresh indicator that
                    // expandPlaylist showed.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Raw AsyncTask returning a Boolean that says whether any cache entry changed. In the
     * background it reconciles each playlist item's cache entry with the files on disk and with
     * the player's current state; onPostExecute redraws the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio249566 host = Radio249566.this;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist hostPlaylist = host.playlist;
            boolean changed = false;
            if (hostPlaylist != null && host.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean online = NetworkState.isConnected();
                if (host.audioService != null) {
                    final boolean samePlaylist = hostPlaylist.isSameAs(host.audioService.getPlaylist());
                    // When the service plays a different playlist, an empty item is used so no row
                    // counts as the current track.
                    final AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = hostPlaylist.size();
                    changed = false;
                    // The cancelled check on each item lets onStop's cancel(true) end the pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = hostPlaylist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            if (host.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only with storage available and its file
                                    // present.
                                    if (!(storageAvailable && host.isCachedFileAvailable(cacheItem.path))) {
                                        host.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.path)) {
                                        host.audioCacheService.setSaved(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading once online, unless the item is
                                // live or not downloadable; entries still marked playing or
                                // streaming for a track the service is not playing become STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        host.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (samePlaylist && sameTrack) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        service = host.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = host.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = host.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the saved and downloaded checks run, since no
                    // current track is known.
                    final int size = hostPlaylist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = hostPlaylist.getItem(j);
                        if (item != null) {
                            final String url = item.url;
                            if (host.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    host.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.path)) {
                                        host.audioCacheService.setSaved(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (hostPlaylist != null) {
                final AudioCacheService cacheService = host.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread after the background pass; a cancelled task or an unchanged
            // cache leaves the list alone.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && host.recyclerView != null) {
                final RecyclerView.Adapter adapter;
                if ((adapter = host.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
