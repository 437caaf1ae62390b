/*
 * Runs one radio screen: it shows a playlist in a RecyclerView, drives an AudioService for
 * playback and an AudioCacheService for downloads, and reflects their state in the transport
 * controls. onCreate either builds the playlist from resource arrays or asks
 * Radio249561_PlaylistManager to load or expand it. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of that in reverse. When the audio
 * service connects, the playlists are reconciled and any requested track is auto-played. A
 * background CacheSyncTask then matches cache records against storage and playback. Context and
 * options menus route ringtone setting (behind WRITE_SETTINGS and storage permission), sharing,
 * downloads and track-info dialogs.
 */
package com.QuariRio.RadioPlayer;

import android.Manifest;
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls. It is also the row-click and context-menu listener for AudioListAdapter, which
 * is why refreshPlaylistAdapter passes `this` three times when it builds the adapter.
 */
public class Radio249561 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // context menu groups
    protected static final int RINGTONE_CONTEXT_MENU_GROUP = Menu.FIRST;
    protected static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = Menu.FIRST + 1;
    protected static final int ALARM_SOUND_CONTEXT_MENU_GROUP = Menu.FIRST + 2;
    protected static final int SHARE_CONTEXT_MENU_GROUP = Menu.FIRST + 3;
    /**
     * Context menu entries carry the row position as their item id, so the group id is what tells
     * onContextItemSelected which action was picked. The track-info group is tested before the
     * switch there.
     */
    protected static final int TRACK_INFO_CONTEXT_MENU_GROUP = Menu.FIRST + 5;

    // dialog IDs
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. Showing the progress dialog makes
     * onPrepareDialog start the info fetch. A finished fetch removes it and shows the info dialog.
     */
    protected static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean defaultEnabled = true;

    /**
     * One static checker is shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. It must exist before onStart registers the receivers and before onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    // audio service
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is raised just before
     * bindService so a second onStart or playTrack does not bind again while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    // cache service
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and onStop skips
     * unbindService for the cache connection.
     */
    private boolean cacheBound;

    // cache helper
    private ServiceHolder cacheHelper;

    // audio list
    private static final String PLAYLIST_FILENAME = "Radio249561_playlist.json";
    /**
     * The four resource arrays run in parallel, one entry per track. They are always passed
     * together, to the PlaylistBuilder or as extras to the playlist manager.
     */
    private static final int PLAYLIST_FILES_RES_ID = R.array.Radio249561_track_files;
    private static final int PLAYLIST_TITLES_RES_ID = R.array.Radio249561_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Radio249561_track_descriptions;
    private static final int PLAYLIST_TRACK_TYPES_RES_ID = R.array.Radio249561_track_types;
    /**
     * Used as the builder path for both the resource-built playlist and the seed playlist sent
     * with an expand request.
     */
    private static final String DEFAULT_PLAYLIST_ID = "Radio249561/radio_playlist_888861_605259_249561";

    /**
     * Computed from the track-type and file arrays. When true, the list comes from the playlist
     * manager service rather than straight from resources, onStop saves it, and onRestart reloads
     * or re-expands it. It is kept in the saved-instance bundle.
     */
    private boolean playlistIsExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's copy of the list. onServiceConnected may replace it with the service's own
     * instance when the two are the same list, and the playlist receiver replaces it with whatever
     * the manager loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Cleared in onCreate. When set, the next service connection or adapter refresh plays track 0,
     * and then it is cleared so that happens once.
     */
    private boolean autoPlayFirst;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Present only when needRefresh kept the refresh entry in the options menu; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it once refreshMenuItem is available. It survives rotation through the bundle.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the refresh entry stays in the options menu. It is set for expandable
     * playlists.
     */
    private boolean needRefresh;

    // toolbar colors
    private int toolbarSwatch;
    /**
     * Starting value kept until applyToolbarColors resolves a theme color or receives one from the
     * swatch callback.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;

    // GUI
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text last shown in the track-info dialog. They are written to
     * the bundle so onPrepareDialog can rebuild the same dialog after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the context-menu pick until the
     * fetch finishes or is cancelled. It is saved as a parcelable, and its presence makes onCreate
     * treat the restore as a pending operation.
     */
    AudioItem pendingItem;
    /**
     * The fetch task currently running for the progress dialog. It is cancelled when that dialog
     * is cancelled and in onDestroy.
     */
    TrackInfoTask runningTask;
    /**
     * Compared with an item's url by isNewHtml. A live item whose url equals this value skips the
     * stream fetch and is shown with empty stream info.
     */
    volatile String lastFetchedHtml;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinkTicker tick to alternate the time view between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Set when the system asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, even when no title view was found. It is saved and
     * restored, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * The three flags gate both the context menu entries and their handlers in
     * onContextItemSelected. While they are false, neither the entries nor their actions run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Values of -1 mean nothing is pending. The type stored here is the request code 1, 2 or 3,
     * not the ringtone type constant, so alarm is stored as 3 and only becomes 4 when
     * setRingtoneFromItem is called.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneItem = -1;

    // handler for updating UI
    private final Handler handler = new Handler();

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved in the bundle so
     * the dialog and its scroll position can be restored.
     */
    boolean showingTrackInfo;

    /**
     * Re-read from PodcastPreferences in every onStart, since the setting may have changed while
     * the activity was stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 for none. It is
     * consumed once, by onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Stays -1 until onCreate fills in AppTitles' default. The share actions use it to fall back
     * to the station title.
     */
    int stationId = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String analyticsEventName() {
        // Lowercases the literal and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // Private preferences file, looked up by a fixed name, that holds PLAYLIST_MODE and
        // REPEAT_MODE. It is separate from getPreferences(MODE_PRIVATE), which savePlaybackState
        // uses for list position and playback state.
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean hasPhoneTelephony() {
        TelephonyManager mTelephonyManager =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns true when no TelephonyManager is available or the phone type is anything but
        // PHONE_TYPE_NONE. Only a device that reports PHONE_TYPE_NONE counts as lacking telephony,
        // and such a device gets no ringtone menu entry and no ringtone setting.
        return (mTelephonyManager == null || mTelephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From Android M, WRITE_SETTINGS is a special permission that the user grants in system
     * settings, so Settings.System.canWrite has to be checked at runtime.
     */
    private boolean canWriteSettings() {
        // check whether we have WRITE_SETTINGS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true; // permission is granted already before M
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that branches on `which`. The cancel listener covers
        // dismissal by back press or an outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The first step of setting a sound when WRITE_SETTINGS is missing. The pending pair is stored
     * before the dialog so onActivityResult can resume with it. OK opens the system write-settings
     * screen; every other outcome clears the pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneItem = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        // Request code 50 is the one onActivityResult matches to resume the
                        // ringtone flow.
                        intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        });

    }

    /**
     * The second step, which needs WRITE_EXTERNAL_STORAGE. The pending pair is stored first
     * because the permission result arrives later in onRequestPermissionsResult. The request code
     * is the ringtone type argument, 1, 2 or 3, which is how that callback knows which sound to
     * set.
     */
    private void ensureStoragePermissionThenSet(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog is shown first. OK then
            // requests the permission with pendingRingtoneType as the request code, and any other
            // outcome clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested directly with the type as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // request codes 1, 2 and 3 stand for ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(itemIndex, 1);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, 2);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, 4);
                    break;
            }

            // The sound was set synchronously here, so nothing is left waiting on the pending
            // pair.
            pendingRingtoneType = -1;
            pendingRingtoneItem = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone (type 1) has telephony.
     * Each failure shows its own toast and stops. On success the item, the playlist folder and the
     * type go to SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio249561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index the playlist rejects, such as the -1 left by a cleared pending item, yields
        // null and the could-not-get-item toast.
        AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
        if (item == null) {
            Toast.makeText(Radio249561.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // On a device reporting PHONE_TYPE_NONE, type 1 is refused here, while notification (2)
        // and alarm (4) go on to the service.
        if (!hasPhoneTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else. Callers
     * therefore translate request code 3 to 4 before reaching setRingtoneFromItem, which passes
     * its type here for the toasts.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same content-ad container is attached in onCreate; this call attaches it again once
        // the delayed ad load fires.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // From here on the order matters: views and the adapter host are set up first, then state
        // is restored, then the playlist is requested, because the playlist steps call
        // refreshPlaylistAdapter and showRefreshSpinner, which rely on recyclerView and the
        // restored flags.
        super.onCreate(savedInstanceState);

        // get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249561_activity_title);

        // music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps whatever id the radio_controls layout gives it
            // instead of taking a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // set up the play button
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Promises the RecyclerView that adapter content changes do not change its own size, so it
        // can skip relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppTitles.getDefaultId(this);
        }

        // true while restoring a shown or pending track info dialog
        boolean restorePendingOperation = false;
        if (savedInstanceState != null) {
            // restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restore counts as a pending operation when the info dialog was showing or an info
            // fetch was in progress. For an expandable list this makes the playlist load below use
            // a max age of 0 instead of one day.
            restorePendingOperation = showingTrackInfo;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restorePendingOperation = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored status text is pushed back into the title view straight away, so
                // the last message is visible before the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // The branch runs only when the playlist manager is not already loading or expanding. If
        // it were busy, a fresh request could race with the one in flight, whose result arrives
        // through PlaylistManagerReceiver after onStart registers it.
        if (!Radio249561_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            if (playlistIsExpandable) {
                needRefresh = true;
                // unless it's been saved in the last day, don't use it, try to expand it
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restorePendingOperation) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // automatic load mode, the stored shuffle order, repeat off and the class name as
                // id, and is handed to the adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = DEFAULT_PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, PLAYLIST_FILES_RES_ID,
                        PLAYLIST_TITLES_RES_ID, PLAYLIST_DESCRIPTIONS_RES_ID, PLAYLIST_TRACK_TYPES_RES_ID);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags here; after a restore they already came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = needRefresh =
                        Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            }

            // An expansion still running from before gets its spinner shown again.
            // hideRefreshSpinner clears it when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Radio249561_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add content ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the color from the toolbar theme rather than
        // from a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Every key written here is read back in onCreate, so renaming one side breaks restoration.
     * GettingTrackInfo is written only when an item is pending, so getParcelable returns null
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save state bundle
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // The scroll offset is taken from the live dialog view at save time, so a later
                // onPrepareDialog can scroll back to the same place.
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call the superclass so we can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The completion path of a track-info fetch. It drops the task and pending item at once. Then,
     * on the handler's thread, it removes the progress dialog, fills the trackInfo fields from the
     * item and any stream info, and shows the info dialog, which onPrepareDialog populates from
     * those fields.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        runningTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                String shoutcastInfo = "";
                // Stream details are used only for a non-null StreamInfo that is not the shared
                // empty instance, compared by reference. For a track "Station" and a song title
                // "Song A", the title becomes "Station", two line separators, then "Song A".
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ?
                            track.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : track.title);
                    // The shoutcast block is five lines: online or offline status depending on
                    // whether online is nonzero, current and unique listeners, peak listeners, max
                    // listeners and bitrate.
                    shoutcastInfo = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + lineSeparator +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + lineSeparator +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                } else {
                    trackInfoTitle = track.title;
                }

                // Artist, album and year are blanked so onPrepareDialog hides those rows. The
                // scroll is reset so a new dialog opens at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = shoutcastInfo;
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;

                // show dialog
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);

                isNewHtml(track.url);
            }
        });
    }

    /**
     * Returns true only for a non-null name that differs from lastFetchedHtml. A null name gives
     * false. With lastFetchedHtml null, any non-null url counts as new.
     */
    private boolean isNewHtml(String baseName) {
        if (baseName != null) {
            if (!baseName.equals(lastFetchedHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the enum name under PLAYLIST_MODE with a synchronous commit, so
     * getShuffleMode sees it at once. A toast follows only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String message) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.playOrder = playOrder;
        }
        Playlist pl2 = (audioService == null ? null : audioService.getPlaylist());
        if (pl2 != null) {
            pl2.playOrder = playOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored order is used first, then the playlist's, then the service's; SEQUENTIAL is
     * returned when none is available.
     */
    private Playlist.PlayOrder getShuffleMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException when the stored text is not a PlayOrder
        // constant name, so only names written by setPlaylistMode belong under this key.
        Playlist.PlayOrder playOrder = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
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
     * Applies the mode to the service first, then to the activity's playlist, stores the enum name
     * under REPEAT_MODE, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist pl = playlist;
        if (pl != null) {
            pl.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever tags are non-empty and appends the url
     * for shareable items. With no title it uses the url alone. The result is wrapped in the
     * listening_to string. For example, a title "Song" with artist "Band", year "1999" and no
     * album gives "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // if there are album, artist, or year tags, we want to show them
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                itemDescription = title;
                if (item.isShareable()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.url;
                }
            } else {
                String baseName = item.url;
                if (baseName != null && baseName.length() > 0) {
                    itemDescription = item.url;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Keeps one Toast and updates its text, instead of creating a new one for every message. Null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created on the first showToast call and reused after that.
     */
    private Toast toast = null;

    /**
     * With -1, the color comes from the toolbar theme's text color, and if the theme attribute
     * does not resolve, the previous toolbarColor is kept. Any other value is used as given. The
     * chosen color is applied as an SRC_IN filter to the play, pause and stop icons and as the
     * text color of the title and time views.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // no color passed in, so use the toolbar style if there is one
            int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            // use the color that was passed in
            this.toolbarColor = toolbarColor;
        }

        toolbarTextColor = this.toolbarColor;

        int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            // toolbarTextColor is the theme's tint worked out against toolbarColor. It is stored
            // here but not applied to any view in this method.
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.toolbarColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tracktitleTextView = (TextView) findViewById(R.id.track_title);
        if (tracktitleTextView != null) {
            tracktitleTextView.setTextColor(this.toolbarColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.toolbarColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int primaryDarkColor) {
        // A dark vibrant color of -1 means none was found, so the controls keep their background.
        // The primary dark color goes on to applyToolbarColors, where -1 again means use the
        // theme.
        if (darkVibrantColor != -1) {
            this.toolbarSwatch = darkVibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarColors(primaryDarkColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        // onStart rebinds the services and re-registers the receivers each time, because onStop
        // releases all of them. Each receiver is registered only when its field is null, which
        // onStop resets.
        super.onStart();

        // may have changed in the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true; // flag to prevent UI operations
            // The START action carries player type 3 as an extra. BIND_AUTO_CREATE creates the
            // service if it is not running, and the connection lands in audioConnection.
            Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value. When cacheConnection connects, it opens
            // the cache and launches CacheSyncTask.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // bind broadcast receivers

        if (audioServiceReceiver == null) {
            // create intent filter
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This only does something if audioService survives from an earlier connection. Otherwise
        // onServiceConnected refreshes the UI once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        // Steps run in this order: save the list, cancel the cache task, unbind both services,
        // unregister the receivers, then drop the cached views.
        super.onStop();

        // save the current playlist
        if (playlistIsExpandable && !Radio249561_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so a second save is not
            // queued behind work in flight.
            savePlaylist();
        }

        // cancel existing loadTask in case it's running
        if (loadTask != null) {
            // cancel(true) sets the task's cancelled flag, which its loop checks per item, and
            // interrupts it. onPostExecute is then skipped.
            loadTask.cancel(true);
            loadTask = null;
        }

        // unbind from the service
        if (serviceBound || serviceBinding) {
            // Also unbinds while a bind is still pending, since a bindService call has already
            // been made with this connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping trackTitleView means the next refreshPlaybackUi, which sets the title only when
        // this field is null, reloads the now-playing text from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and the service reference dropped, so no callback or later
        // refresh works through them after destruction.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, in
     * activity-private preferences; refreshPlaylistAdapter scrolls back to it. When a playlist
     * exists, its playback state name and current index are stored as well.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist!= null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action with the playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.action.SAVE", null,
                this, Radio249561_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio249561_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the list position current even if the process is killed while the
        // activity is in the background.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // if playlist is expandable, and has changed (been saved) or hasn't been loaded, expand it
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio249561_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // load the saved playlist if it is not too old
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Sends the LOAD action with the file name and a maximum age. PlaylistManagerReceiver takes a
     * PLAYLIST_LOADED reply by adopting the list and a PLAYLIST_NOT_LOADED reply by calling
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.action.LOAD", null,
                this, Radio249561_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying the path, the stored order, repeat off and the
     * class name as id. It then sends the four resource ids, the file name and
     * SAVE_AFTER_EXPANDING. The intent is built on the application context.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249561_PlaylistManager.class);

        // This seed uses no resource arrays; the arrays travel as extras on the EXPAND intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = DEFAULT_PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio249561_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RES_ID);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TRACK_TYPES_RES_ID);

        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the progress spinner
        showRefreshSpinner();
    }

    /**
     * Finds the time view the first time it is needed and caches it. Nothing is done if the layout
     * has no such view.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Reads the position from the service; -1 means none and shows "0:00". While the service is
     * playing it reposts itself after 1000 ms, through the seek bar if there is one and through
     * the time view otherwise, so a pause or stop ends the loop on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // one second
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000); // one second
                    }
                }
            }
        }
    };

    /**
     * statusText is recorded before the view lookup, so the text is saved and restored even when
     * no title view is found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True only when a service is bound, the activity has a playlist, and that playlist isSameAs
     * the service's. The AudioServiceReceiver and most UI refreshes check this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Moves the activity playlist's cursor first, then reads the item from the adapter. Without a
     * bound service nothing is sent. With one, the playlist is handed over with autostart off and
     * a play intent carries TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            // send the track to the service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi, or the rebind path,
                // fetch the new track's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true; // flag to prevent UI operations
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceReference, so this class must be
            // bound to an AudioService whose binder is a ServiceBinder.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;

            // update the UI
            refreshPlaybackUi();
            // A paused current playlist blinks the time display.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTicker != null) {
                    blinkTicker.start();
                }
            }

            // send the track to the service
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's list. A
                // service already holding the same list keeps it, and the activity adopts the
                // service's instance so both see one cursor and state. A different list in the
                // service is left alone.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(pl)) {
                    // if the playlists are already the same, use the service's instance
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                // A track from the launching intent takes priority over autoPlayFirst. Both are
                // cleared afterwards, so a reconnect does not auto-play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is dropped; audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 returns from the write-settings screen. The result code is not used; canWrite
        // is checked again instead. A grant resumes with the storage-permission step for the
        // pending sound, and anything else clears the pending pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneItem != -1) {
                    ensureStoragePermissionThenSet(pendingRingtoneType, pendingRingtoneItem);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes are the ringtone steps: 1 sets a ringtone, 2 a notification sound and 3 an
        // alarm sound (type 4). A cancelled request arrives with an empty grantResults array,
        // which the length check treats as a denial.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneItem, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play intent asks for track 0; otherwise it asks for the
                    // playlist's current index.
                    int playTrack = 0;
                    if (playlist != null) {
                        playTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", playTrack);
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // they only move the local playlist's cursor and redraw the rows, so the
                // highlighted track changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio249561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio249561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A sequential order turns shuffle on; otherwise shuffle is turned off.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves on from the playlist's current repeat mode.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // With no playlist, the switch starts from OFF, so a press sets ONE_TRACK on
                    // the service and in preferences. Presses then cycle OFF, ONE_TRACK,
                    // ALL_TRACKS and back to OFF.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Does nothing unless a service is bound and playing this screen's playlist. The title is
     * taken from the service only when trackTitleView is null, that is, after onStop or playTrack
     * cleared it. The time and the play/pause buttons are refreshed each call.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    }
                    setCurrentTimeText(timeText);
                    // resume updating progress
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000); // one second
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Buttons show "playing" only when the caller says so and the service is on this playlist.
     * Play and pause are shown exclusively, and the stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean enableStopAndPause) {
        boolean playing = (enableStopAndPause && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshSpinner() {
        // If the refresh item already exists, its action view is expanded now. If not, the request
        // is remembered in startProgressOnReady for onCreateOptionsMenu to replay.
        boolean wasMaybeLive = (refreshMenuItem != null);

        if (wasMaybeLive) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressOnReady = !wasMaybeLive; // this will be true until the refresh item is created
    }

    /**
     * Collapses the refresh item's action view if there is one, and withdraws any deferred spinner
     * request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressOnReady = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads back
        // as the playlist index. No menu is built for an invalid position.
        int group = Menu.NONE;

        AudioItem item;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, /* item id */ position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
        if (ringtoneEnabled && hasPhoneTelephony()) {
            group = RINGTONE_CONTEXT_MENU_GROUP;
            menu.add(group, /* item id */ position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            group = NOTIFICATION_SOUND_CONTEXT_MENU_GROUP;
            menu.add(group, /* item id */ position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            group = ALARM_SOUND_CONTEXT_MENU_GROUP;
            menu.add(group, /* item id */ position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            group = SHARE_CONTEXT_MENU_GROUP;
            menu.add(group, /* item id */ position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem track;

        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is picked before the group switch. It records the pending item and shows the
        // progress dialog; onPrepareDialog then starts the fetch.
        if (groupId == TRACK_INFO_CONTEXT_MENU_GROUP) {
            if (playlist != null) {
                track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLive();
                    pendingItem = track;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        // For the sound groups, WRITE_SETTINGS is checked first and the storage step follows. The
        // alarm passes 3 because that value becomes a permission request code and is mapped to
        // type 4 later.
        switch (groupId) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case SHARE_CONTEXT_MENU_GROUP:
                if (shareEnabled) {
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            // The share text is built by describeTrack and falls back to the
                            // station title if it comes out empty. A missing item or playlist
                            // gives a toast and no share sheet.
                            String songDescription = describeTrack(track);
                            if (songDescription.length() == 0) {
                                songDescription = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, songDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // play after download
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                // Play-after-download, download and the eligibility checks all require a
                // downloadable, non-live item.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    break;
                }
                // Each PendingIntent gets a fresh IdGenerator request code. PendingIntents whose
                // intents and request codes match are treated as one, so this keeps separate
                // downloads from overwriting each other's autoplay targets.
                int requestIntentId = IdGenerator.next();
                // create the PendingIntent here, before we reposition the playlist
                Playlist pl = playlist;
                String title = audioItem.title;
                Intent playImmediatelyIntent = new Intent(
                        "com.QuariRio.RadioPlayer.audio.action.PLAY", null,
                        this, AudioService.class);
                playImmediatelyIntent.putExtra(
                        "com.QuariRio.RadioPlayer.extra.TRACK_INDEX",
                        itemId);
                playImmediatelyIntent.putExtra(
                        "com.QuariRio.RadioPlayer.extra.PLAYER_TYPE",
                        3);
                if (pl != null) {
                    playImmediatelyIntent.putExtra(
                            "com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", pl.id);
                }
                playImmediatelyIntent.putExtra(
                        "com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio249561_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playImmediatelyIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                }
                // The play intent carries a further PendingIntent that loads the saved playlist
                // file, together with the playlist id and the manager's action prefix.
                Intent loadPlaylistIntent = Radio249561_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                playImmediatelyIntent.putExtra(
                        "com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                        pendingLoadPlaylistIntent);
                PendingIntent pendingPlayImmediatelyIntent = PendingIntent.getService(this,
                        requestIntentId, playImmediatelyIntent, 0);
                if (pendingPlayImmediatelyIntent != null) {
                    // With the cache service bound, the download is queued directly along with the
                    // autoplay PendingIntent. Otherwise the same request goes out as a DOWNLOAD
                    // intent to AudioCacheService with AUTOPLAY and AUTOPLAY_INTENT extras.
                    if (cacheService != null) {
                        cacheService.download(audioItem.url, false, true,
                                pendingPlayImmediatelyIntent);
                    } else {
                        // just fire off the download service, with autoplay after download
                        Intent startIntent = new Intent(
                                "com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent
                                .putExtra(
                                        "com.QuariRio.RadioPlayer.extra.FROM_URI",
                                        audioItem.url);
                        startIntent
                                .putExtra(
                                        "com.QuariRio.RadioPlayer.extra.AUTOPLAY",
                                        true);
                        startIntent
                                .putExtra(
                                        "com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT",
                                        pendingPlayImmediatelyIntent);
                        startService(startIntent);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(
                        this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                return true;
            }

            // download
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.downloadFile(audioItem.url);
                } else {
                    // just fire off the download service
                    Intent startIntent = new Intent(
                            "com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra(
                            "com.QuariRio.RadioPlayer.extra.FROM_URI",
                            audioItem.url);
                    startIntent
                            .putExtra(
                                    "com.QuariRio.RadioPlayer.extra.AUTOPLAY",
                                    false);
                    startService(startIntent);
                }
                return true;
            }

            // cancel download
            case 13: {
                // Cancelling needs the bound cache service; with no binding the case breaks and
                // does nothing.
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) {
                    break;
                }
                cacheService.cancelDownload(audioItem.url);
                return true;
            }

            // play
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // pause
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. Other rows break out of the switch.
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlayable =
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId));
                    if (playlistIsPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false); // in case nothing is playing
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // stop
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlayable =
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId));
                    if (playlistIsPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false); // in case nothing is playing
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // reset
            case 18:
                if (audioService != null && playlist != null) {
                    // If the row is the service's current track, playback stops and its cached
                    // progress is reset to 0. Otherwise only the cached progress is reset, which
                    // needs the cache service. Rows are redrawn only when something changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false); // in case nothing is playing
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUrl(itemId), 0);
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

            // delete
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) {
                    break;
                }
                // With the cache service bound, the cached file is deleted directly; otherwise a
                // DELETE intent is sent to AudioCacheService.
                if (cacheService != null) {
                    cacheService.deleteCached(audioItem.url);
                    return true;
                }
                Intent deleteIntent = new Intent(
                        "com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                startService(deleteIntent);
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch reach here, so the event counts as handled even when
        // nothing was done.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String songDescription;
        Intent intent;
        boolean returnValue;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                returnValue = true;
                break;

            case R.id.share:
                songDescription = "";
                // While the service has a track, the share text is its now-playing text, unless
                // that equals the no_track string, plus the url of a shareable current item.
                // Without a service track, the playlist's current item goes through describeTrack.
                // The station title is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        songDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (songDescription.length() > 0) {
                            songDescription += " ";
                        }
                        songDescription += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    songDescription = describeTrack(currentItem);
                }
                if (songDescription.length() == 0) {
                    songDescription = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songDescription);
                startActivity(intent);
                returnValue = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                } else {
                    returnValue = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                } else {
                    returnValue = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                } else {
                    returnValue = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries set the order without a toast and still pass the item to the
                // superclass, whose return value is used.
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                returnValue = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                returnValue = super.onOptionsItemSelected(item);
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Runs one pass over the playlist on a background thread, matching cache records to the files
     * on storage and to the service's playback state. It returns whether any record changed, and
     * onPostExecute then redraws the rows on the main thread. The radio field has to be set before
     * execute, which cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249561 radio;

        @Override
        protected final Object doInBackground(Object[] paramOfVarArgs) {
            Playlist playlist = radio.playlist;
            boolean changed = false;

            if (playlist != null && radio.cacheService != null) {
                // Storage availability and connectivity are read once per pass, not once per item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isConnected();
                if (radio.audioService != null) {
                    // only need to update the playing state for the current track
                    boolean isCurrentPlaylist = playlist.isSameAs(radio.audioService.getPlaylist());
                    // The service's current item is used only when it is playing this playlist.
                    // Playback status is written only where both isCurrentPlaylist and
                    // currentTrack hold.
                    AudioItem currentItem =
                            (isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());

                    int playlistSize = playlist.size();
                    for (int pos = 0; pos < playlistSize; ++pos) {
                        // Checking for cancellation per item lets onStop's cancel end the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String audioItemSourceUri = audioItem.url;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            boolean isCached = radio.cacheService.isCached(audioItemSourceUri);
                            if (isCached) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioItemSourceUri);

                                // A file counts as valid only with storage available and its cached file
                                // exists; otherwise a saved mark is dropped.
                                if (cacheItem.saved) {
                                    boolean isValidCache = (storageAvailable &&
                                            radio.cacheService != null && cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.path)).exists());
                                    if (!isValidCache) {
                                        radio.cacheService.setSaved(audioItemSourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValidCache = (storageAvailable &&
                                            radio.cacheService != null && cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.path)).exists());
                                    if (!isValidCache) {
                                        radio.cacheService.setStatus(audioItemSourceUri, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.cacheService.setSaved(audioItemSourceUri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items are downloaded again only when the device is online
                                // and the item is downloadable and not live.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        // can download this item
                                        radio.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !currentTrack)) {
                                    radio.cacheService.setStatus(audioItemSourceUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && currentTrack) {
                                CacheItem.CacheState status;
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused. In any other state, continue leaves its
                                // record alone.
                                if (radio.audioService.isPlaying()) {
                                    status = (radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                } else if (radio.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.cacheService.setStatus(audioItemSourceUri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run and no playback
                    // status is written.
                    int playlistSize = playlist.size();
                    for (int pos = 0; pos < playlistSize; ++pos) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String audioItemSourceUri = audioItem.url;
                            boolean isCached = radio.cacheService.isCached(audioItemSourceUri);
                            if (isCached) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioItemSourceUri);
                                if (cacheItem.saved) {
                                    boolean isValidCache = (storageAvailable &&
                                            radio.cacheService != null && cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.path)).exists());
                                    if (!isValidCache) {
                                        radio.cacheService.setSaved(audioItemSourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValidCache = (storageAvailable &&
                                            radio.cacheService != null && cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.path)).exists());
                                    if (!isValidCache) {
                                        radio.cacheService.setStatus(audioItemSourceUri, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.cacheService.setSaved(audioItemSourceUri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean changed = (Boolean) paramObject;
            // Rows are redrawn only for an uncancelled pass that changed something and while the
            // list view still exists.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask loadTask;

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the new playlist. The list then
        // scrolls to the row saved by savePlaybackState.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249561));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service, so without a service the flags wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The requested track plays only if the service is stopped, preparing, or paused
                // on a different playlist, so a pause on this playlist is not overridden.
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, the method returns before touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service already holds a different, unrelated list, the method returns without changing
     * it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();

                // Both callers assign the new list to the playlist field before calling, so this
                // test compares the service's list with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // make sure we retain the same item as is currently playing in the service
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the item is looked up in the new list, first as
                    // an item and then by url alone. For example, a track found only at url
                    // position 4 makes 4 the new list's current index.
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            pos = newPlaylist.indexOf(serviceItem);
                            if (pos == -1) {
                                // then search by uri only
                                pos = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes the service's playback state, so the rows show the same state
                // as before the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            // The service instance comes from the binder's serviceReference, as with the audio
            // connection.
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;

            // The cache file is opened and this screen's cache file is requested before the sync
            // task starts, since that task reads cache records for every row.
            cacheService.openCache("audio_cache.dat");
            cacheService.requestLoad("Radio249561_cache.dat");
            loadTask = new CacheSyncTask();
            loadTask.radio = Radio249561.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The helper is dropped together with the bound flag.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end showingTrackInfo, so the dialog is not
                                // restored after a rotation.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // track info
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // pending item. It also removes the managed dialog, so the next showDialog
                        // creates and prepares a fresh one.
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, including re-showing managed dialogs after a
        // restore, so it both fills the info dialog and starts fetches for the progress dialog.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view, view2;
        ScrollView scrollView;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {

                    // title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // artist
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, shoutcast, description) shows
                    // its heading, divider line and text only when the stored value is non-empty,
                    // and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore scroll
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollview = scrollView;
                                scrollview.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }

                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live item's stream info is fetched only when its url differs from
                    // lastFetchedHtml. Otherwise the dialog is shown at once with empty stream
                    // info, which lists just the track's title and description.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            // stream metadata
                            pendingItem = item;
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new TrackLoadCallback(this, item));
                            runningTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoReceiver completionListener = new TrackInfoReceiver(this, item);
                        // Bundled items are read from the app's assets through a file descriptor.
                        // Remote items are fetched from their url.
                        if (item.isAsset()) {
                            // item has local asset URI
                            AssetInfoTask assetInfoTask = new AssetInfoTask(completionListener);
                            runningTask = assetInfoTask;
                            try {
                                String baseName = item.url;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed to the url, so folder
                                // "tracks" and url "a.mp3" open the asset "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    baseName = folder + "/" + baseName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(baseName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared and a fallback runnable is posted to the handler.
                                e.printStackTrace();
                                runningTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // item has remote URI
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(completionListener);
                            runningTask = remoteInfoTask;

                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that lost it, a failure
                    // runnable is posted to the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned as an always-visible action with its own icon or removed
        // from the menu.
        if (shareMenuVisible) { 				// default is true
            // make the Share menuItem always show as an action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // remove the share menuItem
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. A spinner requested before the
        // menu existed is shown now that refreshMenuItem is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null; // no item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each tick alternates the time view between visible and invisible while the service is paused
     * on this playlist. The Preparing, Playing and Stopped handlers stop it and make the view
     * visible again.
     */
    private BlinkController blinkTicker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do for now
            } else if ("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do for now
            }
        }
    }

    /**
     * Receives results from Radio249561_PlaylistManager. Loaded and expanded lists replace the
     * activity's list and are synced to the service; a failed load triggers an expansion;
     * expansion errors end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service is bound and either has no playlist or holds one that
                // isSameAs the activity's old list. It must be worked out before the swap below,
                // while the field still holds the old list.
                boolean isCurrentPlaylistServicePlaylist =
                        (audioService == null ? false :
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist newPlaylist = Radio249561_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // A loaded list always starts with repeat off and the stored shuffle order,
                    // whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // A loaded list is saved again right away through the manager.
                    savePlaylist();

                    if (isCurrentPlaylistServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // As on connect, a service paused on this playlist starts the time display
                    // blinking.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, for example a missing or too-old file, so the list is
                // rebuilt through an expansion.
                expandPlaylist();
            } else if ("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylistServicePlaylist =
                        (audioService == null ? false :
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist newPlaylist = Radio249561_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    // No save happens here, since expandPlaylist asked the manager to save after
                    // expanding. The spinner is hidden whether or not a playlist came back.
                    refreshPlaylistAdapter();

                    if (isCurrentPlaylistServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do when saved
            } else if ("com.QuariRio.RadioPlayer.Radio249561.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String extra = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Of the three error statuses, only ERROR_EXPANDING
                    // changes the UI, by ending the spinner.
                    status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            // ignore errors loading
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the audio service's local broadcasts. Nothing happens unless the
     * bound service is playing this screen's playlist, so broadcasts arriving before the service
     * connects are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts not for our current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                // update UI as appropriate to state
                String stateString = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // The STATE extra has to carry a PlaybackState constant name for valueOf to
                // succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // Paused shows the play button and starts the blinking time display.
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing takes the new title from the service, shows the pause
                            // button, stops the blinking and resets progress to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // Stopped resets progress, shows the play button and stops the
                            // blinking. It also clears the title unless the title already reads
                            // no_track.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row shows the current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra(
                            "com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    // update time and seek bar
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track string. While the service is stopped
                // and the title is not no_track, non-empty text is replaced with "", which clears
                // the title instead of showing stale text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // don't change title if stopped
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
