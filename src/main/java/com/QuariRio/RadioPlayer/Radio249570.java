/*
 * Runs a radio screen that lists stations or tracks, binds to a background audio service for
 * playback, and mirrors the service's state in the play, pause, stop, time and title controls. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved as JSON by a
 * playlist manager service, which reports back by local broadcast. When the service holds the same
 * list, both sides share it. Lifecycle order matters: onCreate builds views and starts loading,
 * onStart binds the service and registers receivers, and onStop unregisters, unbinds and saves.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener. Every tap on a row therefore ends in onAdapterItemClick, and every long
 * press ends in onCreateAdapterContextMenu and then onContextItemSelected.
 */
public class Radio249570
        extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so all instances share one checker. isParentReachable passes it this activity and
     * the fixed style key.
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Nearly every method checks it for
     * null, because taps and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Filled only by audioCacheConnection. While it is null, the cache actions fall back to
     * sending intents to AudioCacheService, and CacheSyncTask skips its checks.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync started on a stopped screen does not redraw the
     * list afterwards.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
     * by onPrepareDialog, so the dialog reopens at the same place after recreation. It is reset to
     * 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are the dialog's model. The info callbacks fill them, onPrepareDialog
     * reads them, and they travel through the saved-instance bundle, so a recreated activity can
     * redraw an open dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. Non-null means a fetch is in
     * flight. When onCreate finds one in the saved state, it treats a track info dialog as pending
     * and loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info request gave a bad response, compared by isNewHtml. It is
     * volatile so that a write from the stream info listener is seen by whichever thread reads it
     * next.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager service rather than straight from the
     * arrays. It decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready. An autoPlayTrack
     * of 0 or more takes precedence. onCreate always starts this flag as false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed.
     * onCreateOptionsMenu replays it through updateRefreshMenu, and the flag survives recreation
     * in the saved bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is on screen. The dialog's click and cancel listeners clear
     * it, and its value also picks the maximum age of the playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. When the service reports the same list, this field switches to
     * the service's own instance, so the current index and playback state are shared rather than
     * copied by hand.
     */
    private Playlist playlist;
    private ServiceHolder cacheMonitor;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate replaces it with AppTitles' default id, which supplies the station
     * name for the fallback share text.
     */
    int stationId = -1;
    /**
     * State of the permission chain: the menu-level sound type (1 ringtone, 2 notification, 3
     * alarm) and the track index waiting for permissions. Both return to -1 whenever the chain
     * ends or is declined. onActivityResult continues only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding marks a bindService call that has not yet finished, so onStart and
     * playTrackAt do not bind twice. onStop resets both flags together after unbinding a bound
     * service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature flags that decide which context-menu entries onCreateAdapterContextMenu adds.
     * onContextItemSelected checks the same flags again before acting, so the menu and its handler
     * stay in agreement.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility for the time text during the pause blink, flipped on every tick.
     */
    private boolean blinkState = false;
    /**
     * Created together with the activity, so it posts to that thread's looper. Info callbacks
     * route their dialog and field work through it.
     */
    private final Handler mainHandler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView first finds both the service and the
     * playlist ready.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service object out of the ServiceBinder's serviceReference. The code below still
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshing first makes the buttons and time show what the service is already doing,
            // for example a station still playing after rotation.
            refreshPlaybackUi();
            // A paused service restarts the blink, because each new activity instance starts with
            // the blink off.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reconciles the two lists. A non-empty service list that is the same list
                // replaces the local object, so index and state changes made by the service show
                // here. A missing or empty service list receives the local list instead. A
                // different non-empty list is left alone, so playback started elsewhere keeps
                // running.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over the generic autoplay request.
                // The return skips the second check, so only one track is started.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Otherwise playback starts at the first row. Example: autoPlayTrack -1 with
                // autoPlayPending true plays index 0 and clears the flag.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here. audioService keeps its last value until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Opens the shared cache index and asks for this screen's own cache file to be loaded.
            // The cache actions and CacheSyncTask use the service directly only after this has
            // run.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio249570_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The cache monitor is dropped together with the binding.
            cacheMonitor = null;
        }
    };
    // Toggles the elapsed time on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(Radio249570.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, the same tick updates only the time text and uses that view
                // to post the next tick.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(Radio249570.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. With a title, whichever of artist, album and year exist
     * are added in brackets, separated by commas. A URL, when present, follows after a space.
     * Without a title, the URL alone is used. Example: title Song, artist Band, no album, year
     * 1999 gives Song (Band, 1999). The result always passes through the listening_to string, even
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotArtist || gotAlbum || gotYear) {
                    String details = title + " (";
                    if (gotArtist) {
                        details = details + artist;
                        if (gotAlbum) {
                            details = details + ", " + album;
                        }
                        if (gotYear) {
                            details = details + ", " + year;
                        }
                    } else if (!gotAlbum) {
                        if (gotYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (gotYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // hasUrl decides whether the URL is appended. The separating space is added only
                // when the title text is not empty.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Last step of the set-as-sound flow. The type and track are stored first, because both the
     * rationale dialog and the permission request answer later through callbacks that read them.
     * When write-storage permission is already granted, the sound is set at once and the pending
     * state is cleared.
     */
    private void checkStoragePermissionAndSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingRingtoneTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation first, the request is made only after the
            // user agrees in the dialog. Otherwise it is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingRingtoneTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio249570.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingRingtoneTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the menu-level type to the ringtone type handed to SetRingtoneService: 1 stays 1, 2
        // stays 2, and 3 becomes 4, matching getRingtoneTypeName.
        switch (type) {
            case 1:
                setRingtoneFromItem(trackIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, 2);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list and passes maxAgeMilliSecs
     * along. The receiver registered in onStart listens for the manager's LOADED and NOT_LOADED
     * broadcasts that follow.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.action.LOAD", null, this,
                Radio249570_PlaylistManager.class);
        loadIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249570_playlist.json");
        loadIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Clears the in-flight markers at once. It then, on the main thread, removes the progress
     * dialog, fills the fields, resets the scroll and shows the info dialog. This order matters
     * because onPrepareDialog for dialog 2 reads the fields just set.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    prepareStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the play order to the local list and to the service's list, which can be a separate
     * object. It then stores the order under PLAYLIST_MODE in the shared audio preferences with a
     * synchronous commit. A non-empty message shows as a toast; menu callers pass null to stay
     * silent.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String statusMessage) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Same pattern for the repeat mode, except that the service is told through setRepeatMode. The
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    // Fills the track info fields for a live stream, adding the server statistics when there are any.
    private void prepareStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is the no-data marker and is compared by identity. With a stream
        // title, the heading becomes the item title, a blank line and then the stream title. The
        // stats list status, current and unique listeners, peak, maximum and bitrate, one per
        // line. Artist, album and year are blanked so the dialog hides those sections.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener is handed over twice, so that listener tells the buttons apart by
     * its which argument. The cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service's
     * list is this screen's, so playback started elsewhere leaves play visible here. The buttons
     * are looked up lazily because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Answers false without a bound cache service or a file name. Otherwise it checks for the file
     * on disk at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // A stream URL that last returned an unusable page is not asked again.
    private boolean isNewHtml(String url) {
        // A null URL never counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step when the app may not yet write system settings. After the user agrees, it opens
     * the system screen for this package with request code 50. onActivityResult resumes from there
     * and, if the right is now granted, moves on to the storage step with the stored type and
     * track.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingRingtoneTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingRingtoneTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

    // Carries the service's current track position over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service still holds the object this screen had before, no index is
                // matched. Otherwise, if the service's list is the same list as the new one, its
                // current index is kept while it still points at the service's current item.
                // Failing that, the item is searched in the new list by value and then by URL.
                // Example: service index 2 no longer matches, the current item is found at 5, so 5
                // becomes current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new list takes over the service's playback state. It is then handed to the
                // service even when no index was matched.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A textColor of -1 means the primary color comes from the toolbar theme attribute. When that
     * attribute resolves to 0, the previous toolbarTextColor is kept. The accent defaults to the
     * text color and is taken from the theme when there is one. Only the text color is applied
     * here: as a tint on the play, pause and stop icons, and as the title and time color.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and,
     * for ringtones, a phone that can take calls. Each failure shows its own long toast and
     * returns. On success, SetRingtoneService gets the item, the playlist folder and the ringtone
     * type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type 1 needs voice telephony. Notification and alarm
                    // sounds are allowed on devices without it.
                    if (!hasVoiceTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and caches it in timeText, which the blink and progress
     * code rely on as well.
     */
    private void setCurrentTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Marks the index as current. Then, if the adapter has an item there and the service exists,
     * it hands the list to the service and sends a play intent carrying the index. trackTitleView
     * is cleared so that the next refreshPlaybackUi re-reads the now-playing text. If the service
     * is not bound yet, the same intent is used to bind, and onServiceConnected then refreshes the
     * UI.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText keeps the shown title, so it can be saved across recreation and compared against
     * the no_track text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4. Any other value throws IllegalArgumentException,
     * so callers must map menu type 3 to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the list from the resource arrays. Before the intent goes out, the
     * manager receives, through its static setter, a list made by a builder given key, load mode,
     * order and class but no resources. The intent carries the resource ids and the JSON file to
     * save afterwards. Refresh progress is shown now, or queued until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249570_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio249570/radio_playlist_888861_605259_249570";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio249570_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249570_track_files);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249570_track_titles);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249570_track_descriptions);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249570_track_types);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249570_playlist.json");
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call; later calls swap the list into the existing adapter.
     * It then scrolls to the row stored as listIndex by savePlaybackState, or 0. Autoplay happens
     * only if the service is loading, or is paused on a different list. Example: autoPlayTrack 3
     * with the service paused on another list plays track 3. With the service paused on this same
     * list, nothing plays, but autoPlayTrack still resets to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249570));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file, separate from the activity-private getPreferences file that holds
     * the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlayOrder getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlayOrder result = savedMode != null ? Playlist.PlayOrder.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            result = Playlist.PlayOrder.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also stores the playback state name and current index. onPause and the refresh action call
     * it, so refreshPlaylistView can scroll back later.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used by the controls and by the service receiver. It is true only when the service
     * exists and its list is the same list as this screen's, as judged by sameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing until timeText has been looked up. Otherwise it stops the ticks and leaves the
     * time visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkController != null && timeText != null) {
            blinkController.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 on, writing system settings is a special grant checked with
     * Settings.System.canWrite. On earlier versions the method answers true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
     * voice.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without a menu item yet, the request is stored in progressWhenReady for onCreateOptionsMenu
     * to replay. With one, it is applied now and the flag is cleared.
     */
    private void updateRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Puts the seek bar and the time back to zero, looking the seek bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears any stored request, so a later menu creation does not bring the progress back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Touches the controls only while the service plays this list. The title is read from the
     * service only when trackTitleView is null, as after playTrackAt or onStop; otherwise the
     * broadcasts keep it current. While playing, it starts the one-second progressUpdater loop.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list object goes through the manager's static setter before the SAVE intent is sent, so
     * the manager has it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.action.SAVE", null, this,
                Radio249570_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249570_playlist.json");
        Radio249570_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and a group number for its action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info needs an existing item. The sound entries follow their flags, and
     * the ringtone entry also needs voice telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasVoiceTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the right is now granted and a request is pending, the
     * flow continues to the storage permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingRingtoneTrack != -1)) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingRingtoneTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and starts at the list's current index, or at 0
     * without a list. Prev and next go to the service only when it plays this list. Otherwise they
     * only move the local current index and redraw the rows, without starting sound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id is the row position set when the menu was built, and the group picks the action.
     * An item id of -1 goes to the superclass. Groups 1 to 3 first make sure the app may write
     * system settings, then go through the storage-permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 is handled after the switch. It opens the progress dialog, whose preparation
            // starts the info fetch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // Shares the row's text, falling back to the station name from
                            // AppTitles when that text is empty. A missing item or playlist only
                            // shows a toast and still ends with true.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String nowPlayingText = buildNowPlayingText(selected);
                                    String shareText = nowPlayingText.length() == 0
                                            ? getString(R.string.listening_to, AppTitles.getTitle(this, stationId))
                                            : nowPlayingText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    case 11:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                // Downloads the track and plays it once the download is done. The
                                // play intent is wrapped in a PendingIntent, and a playlist load
                                // intent is nested inside it as another PendingIntent; each gets a
                                // fresh request code from IdGenerator. When bound, the cache
                                // service receives the play PendingIntent directly; otherwise it
                                // goes inside a DOWNLOAD intent with autoplay on.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio249570_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio249570_PlaylistManager.createLoadIntent(this,
                                        "Radio249570_playlist.json");
                                playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // A null PendingIntent shows the unable-to-start toast, and the
                                // selection still counts as handled.
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.url, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selected.url);
                                        downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        // Queues a download without playback. Only cacheable, non-live items
                        // qualify.
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selected.url);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service. There is no intent fallback
                        // here.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.url);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    // Both groups simply play the row.
                    case 15:
                        playTrackAt(itemId);
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop apply only to the row that is current in the service's
                        // list. Other rows fall through, and the method still returns true.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        // Resets the row's stored playback position to 0, stopping playback first
                        // if it is the track now playing. The rows are redrawn only when something
                        // changed.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getItemUrl(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached file, through the bound service or else through a
                        // DELETE intent.
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(selected.url);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selected.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // pendingTrackInfoItem must be set before showDialog(3), because onPrepareDialog
                // for that id reads it to choose the fetch.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order: views first, then restored state, then the launching intent, then the playlist, and
     * finally ads, display rotation and toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249570_activity_title);
        // The controls live in a ViewStub replaced here by the radio controls layout. If inflation
        // yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        // The same layout manager is later read by savePlaybackState and scrolled by
        // refreshPlaylistView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppTitles.getDefaultId(this);
        }
        boolean trackInfoPending;
        // Restores the dialog model, status text and menu flags written by onSaveInstanceState. A
        // saved in-flight item means a fetch was interrupted, and that counts as a pending dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // This key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, the code either requests a load (expandable list)
        // or builds the list from the resource arrays at once. The load's maximum age is one day,
        // or 0 while a track info dialog is open or pending.
        if (!Radio249570_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249570_track_types, R.array.Radio249570_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio249570/radio_playlist_888861_605259_249570";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249570_track_files,
                        R.array.Radio249570_track_titles,
                        R.array.Radio249570_track_descriptions,
                        R.array.Radio249570_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy. Only a fresh start works out expandability, and a
            // running expansion shows progress. The result arrives through PlaylistManagerReceiver
            // once onStart registers it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249570_track_types,
                        R.array.Radio249570_track_files);
            }
            if (Radio249570_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text color from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is built around the inflated track info view, which is kept in trackInfoView so
     * onPrepareDialog can fill it; its click and cancel listeners both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running info task and
     * removes the dialog, so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * The share item is either shown always as an action with an icon or removed. The refresh item
     * stays only for expandable lists. Its reference lets refresh progress be shown, and a request
     * stored before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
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

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and rebuilds the list. Share prefers the service's
     * now-playing text plus the current URL, then the playlist's current item, and finally the
     * station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // The no_track text is never shared, and the URL is added after a space. Example:
                // now playing Song with a URL gives the listening_to text for Song, a space, then
                // the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, stationId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and player state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For 2, it copies the model fields into the view and hides
     * the heading, rule and text of any empty section. For 3, it starts the fetch that later
     * replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View label2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumHr = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearHr = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View scLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scHr = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (scLabel != null) {
                        scLabel.setVisibility(View.VISIBLE);
                    }
                    if (scHr != null) {
                        scHr.setVisibility(View.VISIBLE);
                    }
                    if (scView != null) {
                        scView.setText(trackInfoShoutcast);
                        scView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scLabel != null) {
                        scLabel.setVisibility(View.GONE);
                    }
                    if (scHr != null) {
                        scHr.setVisibility(View.GONE);
                    }
                    if (scView != null) {
                        scView.setVisibility(View.GONE);
                    }
                }
                View descLabel = trackInfoView.findViewById(R.id.description_heading);
                View descHr = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descLabel != null) {
                        descLabel.setVisibility(View.VISIBLE);
                    }
                    if (descHr != null) {
                        descHr.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the current pass, once the
                        // text just set is in place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descLabel != null) {
                        descLabel.setVisibility(View.GONE);
                    }
                    if (descHr != null) {
                        descHr.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Three sources. Live streams ask the stream server for statistics unless the URL
            // failed before. Bundled assets are read through an asset file descriptor. Everything
            // else is fetched remotely. A null item only removes the progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackLoadCallback(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener trackInfoListener = new TrackInfoReceiver(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item URL. Example:
                        // folder music and a.mp3 give music/a.mp3; an empty folder gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still shows the item's title
                        // and description, without stats.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.url});
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type from checkStoragePermissionAndSet, and 3 maps to alarm
     * type 4. A denied or empty result does nothing. The pending state is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * On return after onStop, an expandable list is refreshed. An EXPANDED status rebuilds it from
     * the resources. A SAVED status reloads the JSON with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio249570_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog model, its live scroll offset, the menu flags and the status text under
     * keys that onCreate reads back. The in-flight item is saved only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once, with the START action. It registers the three local receivers,
     * creating each only when absent. onStop undoes both, so the two methods must stay symmetric.
     * The final refresh covers a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent service = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * cache syncing, unbinds, unregisters the receivers, forgets cached views so they are looked
     * up again, and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Radio249570_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A primaryColor of -1 leaves the controls' background alone. The text color is passed on,
     * where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Whether the service adopts the new list is decided before playlist is replaced, by comparing
     * the service's list with the old one. A service without a list also adopts it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceSharesPlaylist = false;
            // Loaded: repeat resets to OFF and the order is reapplied. The list is then synced
            // with the service, shown and saved again. Finally the UI refreshes, and a paused
            // service resumes the blink.
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceSharesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Radio249570_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (serviceSharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved list could be used, so the list is rebuilt from the resources.
            if ("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expanded: same steps as loading, except there is no save, and the refresh progress
            // is hidden.
            if ("com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceSharesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Radio249570_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceSharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only an ERROR broadcast with the ERROR_EXPANDING status has an effect, hiding the
            // refresh progress. PLAYLIST_SAVED is ignored.
            if (!"com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.QuariRio.RadioPlayer.Radio249570.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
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
     * Every broadcast is ignored unless the service plays this screen's list, so playback started
     * elsewhere never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name, and for a missing extra as well.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title, switches to the pause button and zeroes
                    // the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop blanks the title, unless the title already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the time but blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change, so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position comes from the SEEK_POSITION extra, defaulting to 0.
            if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty text becomes no_track. A non-empty text arriving while stopped is blanked,
            // unless the title already shows no_track.
            if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR changes anything, showing its message as the title. TRACK_CHANGED is
            // received but ignored.
            if (!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Runs off the main thread and reads playlist, audioCacheService and audioService straight
         * from the activity. With the audio service, it also matches each item against the
         * service's current item. Without it, only the files are checked.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked on every item, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A downloaded flag is cleared when storage is unavailable or its
                                // file is gone. A DOWNLOADED state without the flag is promoted if
                                // the file exists, and reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.path))) {
                                        audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.path)) {
                                        audioCacheService.setSaved(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again when downloads are allowed. A
                                // PLAYING or STREAMING mark on anything but the service's current
                                // item becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service. Example: playing
                            // a stream gives STREAMING, playing a local file gives PLAYING, and
                            // paused gives PAUSED. A stopped service leaves the item as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    // Without the audio service, only the file checks run, and no playing states
                    // are touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.path)) {
                                        audioCacheService.setSaved(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only if something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the result of loading an AudioItem on to a Radio249570
     */
    @SuppressWarnings("synthetic-access")
    static final class TrackLoadCallback implements ItemLoadListener.Callback {
        final Radio249570 radio;
        final AudioItem item;

        TrackLoadCallback(Radio249570 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo result) {
            if (result == StreamInfo.empty()) radio.lastBadHtml = item.url;
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String message, int cause) {
            // Only causes -3 and -1 store the message on the radio. All other causes are ignored.
            switch(cause) {
                case(-3):
                case(-1):
                    radio.lastBadHtml = message;
                    break;
            }
        }
    }

    /**
     * Shows the track info dialog of Radio249570 once track info has been received.
     */
    static final class TrackInfoReceiver implements TrackInfoListener {
        final Radio249570 radio;
        final AudioItem item;

        /** Constructor. */
        TrackInfoReceiver(Radio249570 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the lookup is let go before dialog 2 opens.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.pendingTrackInfoItem = null;
            radio.trackInfoTitle = item.title;
            // When no track info arrives, the artist, album and year fields are set to empty strings
            // instead of null.
            if(trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showingTrackInfo = true;
            radio.trackInfoScrollY = 0;
            radio.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog for an AudioItem without further track info
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio249570 radio;
        final AudioItem item;

        /** Constructor. */
        ShowTrackInfoRunnable(Radio249570 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void run() {
            // The steps match TrackInfoReceiver with no track info.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.pendingTrackInfoItem = null;
            radio.trackInfoScrollY = 0;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The flag is set before dialog 2 is shown.
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
}
