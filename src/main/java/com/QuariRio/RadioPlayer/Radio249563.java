/*
 * Runs a playlist player screen. It builds the track list from resource arrays, or gets it loaded
 * or expanded by Radio249563_PlaylistManager, and shows it in a RecyclerView. Button, list and
 * menu actions become intents started against AudioService, and the activity also binds to that
 * service so it can hand over the same Playlist object and read position, state and now-playing
 * text. Service and playlist-manager updates arrive as local broadcasts. Their receivers are
 * registered in onStart and removed in onStop, and they drive the title, time text, seek bar,
 * play/pause buttons and list refreshes. Context-menu actions cover track info, sharing,
 * downloads, cache control and setting a track as a ringtone, notification or alarm sound; a
 * permission round trip for these is carried across callbacks in pendingRequestCode and
 * pendingTrackIndex. Track info is fetched by background tasks, shown in a managed dialog, and its
 * fields survive restarts through the saved instance state.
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
import java.util.Map;

/**
 * The activity passes itself to the AudioListAdapter as context, item-click listener and
 * context-menu listener. Row taps and long presses therefore come back into onItemClick and
 * onBuildContextMenu, and the button taps wired in onCreate come into onClick.
 */
public class Radio249563 extends AndromoActivity implements View.OnClickListener,
 AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no source chosen yet; onCreate replaces it with AppTitles.getDefaultId, and the
     * share fallback text uses the title for this id.
     */
    int sourceId = -1;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Set true when a non-configuration instance is retained for a configuration change, and reset
     * to false in every onPause.
     */
    private boolean configRetained;
    /**
     * These flags decide which optional context-menu entries are added and whether a selected
     * entry acts. Nothing in this class changes them, so with these starting values sharing is on
     * and ringtone, notification and alarm sounds are off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The last text passed to setTrackTitle. It is saved and restored across restarts and compared
     * with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Created with the activity, so runnables posted from the track-info task callbacks run on the
     * thread that created the activity, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * URL of the last live stream whose info fetch came back without StreamInfo. isNewHtml returns
     * false for it, so the next info request for that URL shows the plain title without fetching
     * again.
     */
    volatile String lastBadHtml;
    private boolean autoPlayPending;
    /**
     * True when the track arrays need the playlist manager to load or expand them instead of being
     * built in place. It also decides whether the playlist is saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    private ServiceHolder playbackUpdater;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Default tint for the control icons and texts until applyToolbarTheme works out a color from
     * the theme or the toolbar swatch.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides, keyed by "material", whether the parent screen can be
        // reached from here.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the type string and appends "_event", so the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns here from the system write-settings screen opened by requestWriteSettingsPermission.
     * If the permission is now granted and a request is pending, the flow continues with the
     * storage-permission step. For example, pendingRequestCode 2 and pendingTrackIndex 5 lead to
     * requestRingtonePermission(2, 5). If the permission is still refused, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a device that can take calls, so this entry is hidden when
            // hasTelephony says there is no phone radio.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or at 0 with no playlist. The PLAYER_TYPE extra uses
                // the same value that is written into playerType.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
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
                // When the service holds this playlist, it is told to step back itself. Otherwise
                // only the local cursor moves, and the list is redrawn so the highlighted row
                // follows.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                // Same split as previous: the service advances when it holds this playlist, and
                // otherwise the local playlist advances with the MANUAL reason and the list is
                // redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode updates both playlists,
                // stores the choice and shows the toast.
                Playlist.PlayOrder mode = getPlaylistMode();
                if (mode == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries built by onBuildContextMenu always carry a track index as item id. An id of -1
        // marks an entry this class did not add, so it goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // The request constants 1, 2 and 3 equal the storage-permission request codes. When
            // WRITE_SETTINGS is already granted the flow goes straight to the storage step;
            // otherwise it first explains and opens the settings screen, and the flow resumes in
            // onActivityResult.
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_SETTINGS_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, trackIndex);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_SETTINGS_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, trackIndex);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    // intent stays null when there is no playlist or no item at that index, so
                    // only the error toast appears and no share chooser is started.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // The fallback names the app title for sourceId when the built text
                            // comes back empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLive();
                        // The item is parked in trackInfoItem before showDialog, because
                        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads it to pick and start
                        // the fetch task.
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are skipped. A download
                    // that should start playback once finished carries a ready-made play request
                    // as a PendingIntent.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Each PendingIntent gets a new request code from IdGenerator. Otherwise
                        // an equal earlier PendingIntent could be matched and reused by the system
                        // instead of this one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix, the title when it is not empty, and a PendingIntent that loads
                        // the saved playlist file. With these, playback can be started later
                        // without this activity.
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249563_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio249563_PlaylistManager.createLoadIntent(this, "Radio249563_playlist.json");
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY true and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // PendingIntent.getService returned null, so no download is started
                            // and the user is told the audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_NOPLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Same as the download above but with AUTOPLAY false, so no play request
                        // is attached and playback does not start after caching.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.url);
                        } else {
                            Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL:
                // Cancelling only works through a bound cache service; there is no intent path for
                // it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deleting falls back to a DELETE intent when the cache service is not
                        // bound, just as downloading does.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case GROUP_PLAY_STREAM:
            case GROUP_PLAY:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause is only sent when the service holds this playlist and the index is
                // playable, so a long press on another list cannot pause unrelated playback.
                // Auto-play is turned off first.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(trackIndex));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(trackIndex));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            // For the track the service holds, playback restarts and the cached resume position
            // goes to 0. For any other track only the cached position is reset, and only when the
            // cache service is bound. The list is redrawn only when one of these happened.
            case GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(trackIndex));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.restart();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUrl(trackIndex), 0);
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
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249563_activity_title);
        // Inflates radio_controls into the stub. An inflated id of -1 leaves the root with its own
        // layout id, and onToolbarSwatchReady later finds that root by R.id.music_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not yet set and wired only if found, so a layout without
        // one of them does not fail here.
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
        // The recycler view is required. Its adapter is created later by setupPlaylistAdapter,
        // once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppTitles.getDefaultId(this);
        }
        // Set when the track info dialog was showing or being fetched before the restart
        boolean trackInfoActive;
        // Restores the track-info dialog state, the status text and the refresh-menu flags saved
        // by onSaveInstanceState. A parcelled trackInfoItem means a fetch was running, so it
        // counts as an active track-info state too.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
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
                // Puts back the last title at once, without waiting for a service broadcast.
                setTrackTitle(statusText);
            }
            startRefreshActionWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index to play once the service and the list are ready; -1
            // means no auto-play. It is used by setupPlaylistAdapter or by the service connection,
            // whichever comes first.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built from the resource arrays straight away.
        if (!Radio249563_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249563_track_types, R.array.Radio249563_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While the track-info dialog is open or being fetched, 0
                // is passed instead.
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || trackInfoActive) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used in expandPlaylist, so the playlists built in both places
                // carry one identity.
                builder.path = "Radio249563/radio_playlist_888861_605259_249563";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249563_track_files,
                        R.array.Radio249563_track_titles, R.array.Radio249563_track_descriptions,
                        R.array.Radio249563_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // While the manager is already loading, saving or expanding, no new request is sent. A
            // fresh start works out the refresh flags again (a restored state already has them),
            // and an expansion in progress starts the refresh animation, which the
            // PLAYLIST_EXPANDED broadcast stops.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249563_track_types, R.array.Radio249563_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio249563_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to work out the tint from the toolbar theme, because no swatch
        // color is known yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills its
                // fields each time the dialog is shown and onSaveInstanceState reads its scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing or cancelling clears showingTrackInfo, so a later save
                                // does not bring the dialog back after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the fetch and forgets the item, so
                        // a saved state will not restart it. removeDialog drops the managed
                        // instance, so the next request builds a fresh one.
                        if (asyncTask != null) {
                            asyncTask.cancel(true);
                            asyncTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar when visible and removed from the menu otherwise.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If an animation was asked for
        // before the menu existed, startRefreshAnimation now finds the item and starts it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshActionWhenReady) {
                startRefreshAnimation();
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
        // Stops a running info fetch so its completion cannot post dialog work to a destroyed
        // activity, and drops the service and item references.
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean processed = false;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before the list is expanded again, so
                // setupPlaylistAdapter can scroll back to it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // When the service has a track, the text is "listening to" plus the service's
                // now-playing text, unless that is empty or the no_track placeholder, followed by
                // a space and the URL for URL streams. With a title "Song" on a stream, the text
                // becomes the listening_to text for "Song" plus " " plus the item's URL.
                if (audioService != null && audioService.hasTrack()) {
                    String btnText = audioService.getNowPlayingText();
                    if (btnText != null && btnText.length() > 0 && !btnText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, btnText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else {
                    // Without service playback, the text is built from the local playlist's
                    // current item; an index of -1 leaves it empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                // An empty text falls back to "listening to" the app title for sourceId.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }

        // Items not handled above go to the superclass, and its answer is returned.
        if (!processed) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are written to preferences each
        // time the screen leaves the foreground.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its field is non-empty, and hides all three otherwise.
            // The title always shows, with a placeholder when empty.
            case Radio249563.DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling earlier would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch that fits the item. A live stream uses StreamInfoTask unless its
            // URL already failed. An asset uses AssetInfoTask with a file descriptor. Anything
            // else uses RemoteInfoTask. Every completion posts back to the handler to swap the
            // progress dialog for the info dialog.
            case Radio249563.DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio249563StreamInfoCallback(this, item));
                            asyncTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                            return;
                        }
                        // The URL failed before, so no fetch is made and the dialog shows the
                        // item's title and description.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    TrackInfoListener complete = new Radio249563TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(complete);
                        asyncTask = assetInfoTask;
                        try {
                            String assetUrl = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the item URL. For
                            // example, folder "music" and URL "a.mp3" give "music/a.mp3", and a
                            // null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetUrl : assetUrl;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            asyncTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio249563TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(complete);
                    asyncTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.url});
                    return;
                }
                // With no item to fetch, for instance after a cancelled fetch, the progress dialog
                // is removed and the failure toast shown.
                if (handler != null) {
                    handler.post(new Radio249563TrackInfoError(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's stored status decides what happens when the activity
        // returns from the background. EXPANDED starts a fresh expansion, SAVED reloads the file
        // with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio249563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate, including "LastBad7Html". The dialog's scroll
     * offset is read from the live view only while the dialog is showing; otherwise the last
     * stored trackInfoScrollY is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startRefreshActionWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against a second bind while the first has not connected. onStop
        // clears both flags after unbinding. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            this.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so repeated start/stop cycles never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date at once, in case the service is already bound and
        // playing.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so that
        // a request running in the manager is not overlapped.
        if (playlistExpandable && !Radio249563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropping the cached title view makes the next updateControls fetch the title from the
        // service again; the seek bar is looked up again by resetProgress.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int accentColor) {
        // -1 means the swatch has no primary color, so the controls background stays as it was and
        // only the tint is applied.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Turns service broadcasts into UI changes. Every broadcast is ignored unless the service
     * holds this activity's playlist, so playback from another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button and resets progress to 0:00. Stopped resets
                    // progress and blanks a title that is not already the no_track text. Playing
                    // syncs everything through updateControls. Paused makes the time text blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text always follows SEEK_POSITION; the seek bar is moved only if it has
                // been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A new text that arrives while
                // stopped blanks the title instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts playlists produced by the manager and keeps the bound service on the same object.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so isSame compares the service's list with
                // the old local one. The service gets the new list only if it had none or was
                // playing the old one.
                boolean needsUpdate = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newlyLoaded = Radio249563_PlaylistManager.getCurrentPlaylist();
                if (newlyLoaded != null) {
                    // The adopted list gets repeat OFF and the activity's play order. It is then
                    // synced into the service, bound to the adapter and saved back to the file.
                    playlist = newlyLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    savePlaylist();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsUpdate = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newlyLoaded = Radio249563_PlaylistManager.getCurrentPlaylist();
                // Same adoption as for PLAYLIST_LOADED, but without saving, because the expand
                // request already asks the manager to save afterwards. The refresh animation stops
                // whether or not a list came back.
                if (newlyLoaded != null) {
                    playlist = newlyLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on a STATUS name that PlaylistStatus does not know. Only
                    // expansion errors change the UI, by stopping the refresh animation started in
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioService audioService;
    /**
     * On connect the activity and the service settle on one Playlist object. When the service
     * already holds a non-empty list equal by isSame, that instance replaces the local one in the
     * activity and adapter. When the service has no list or an empty one, it receives the local
     * list. A different non-empty list in the service is left as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSameAs(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A requested auto-play track is played once and then cleared, so a later
                // reconnect does not play it again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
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

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Fields of the track-info dialog. They are filled by the fetch callbacks or fillTrackInfo,
     * read by onPrepareDialog and carried across restarts through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * starts the animation once it has the item.
     */
    private boolean startRefreshActionWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    // Brings the cache state of each playlist item in line with the cached files and the player state
    final class PrefetchTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio249563 owner;

        @Override
        protected final Object doInBackground(Object[] inputs) {
            Playlist ownerPlaylist = owner.playlist;
            boolean playlistChanged = false;
            // Nothing is checked without a playlist and a bound cache service. The result is a
            // Boolean that tells onPostExecute whether any cache entry changed.
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cachingAllowed = NetworkState.isStorageAvailable();
                boolean autoDownloadAllowed = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean isActivePlaylist = ownerPlaylist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemsSize = ownerPlaylist.size();
                    for (int i = 0; i < itemsSize && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // A saved entry loses its saved flag when caching is not allowed or
                            // its file is gone. A downloaded, unsaved entry becomes saved when its
                            // file exists and caching is allowed, and goes back to NONE otherwise.
                            // For example, a saved item whose file was deleted gets setSaved false
                            // and marks the list as changed.
                            if (owner.audioCacheService.isDownloaded(audioUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.saved) {
                                    if (!(cachingAllowed && owner.isCachedFileAvailable(cacheItem.path))) {
                                        owner.audioCacheService.setSaved(audioUrl, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && owner.isCachedFileAvailable(cacheItem.path)) {
                                        owner.audioCacheService.setSaved(audioUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when the network state
                                // allows auto-download. A PLAYING or STREAMING entry that is not
                                // the service's current item is set to STOPPED.
                                if (autoDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the item is
                            // left untouched.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(audioUrl, newState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved flags and downloaded states are
                    // reconciled. Items that already agree are skipped with continue and do not
                    // count as changed.
                    int itemsSize = ownerPlaylist.size();
                    for (int i = 0; i < itemsSize && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.url;
                            if (owner.audioCacheService.isDownloaded(audioUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.saved) {
                                    if (cachingAllowed && owner.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setSaved(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && owner.isCachedFileAvailable(cacheItem.path)) {
                                        owner.audioCacheService.setSaved(audioUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasChanged = (Boolean) result;
            // A cancelled task does not touch the list, and an unchanged cache causes no redraw.
            if (!isCancelled() && wasChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private PrefetchTask prefetchTask;
    private SeekBar seekBar;

    private void startRefreshAnimation() {
        // The flag is set first and cleared only when the menu item exists. When it does not, the
        // flag stays set so onCreateOptionsMenu can start the animation later.
        startRefreshActionWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshActionWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in any case, so a menu created afterwards does not restart the animation.
        startRefreshActionWhenReady = false;
    }

    /**
     * -1 means no auto-play is pending. It is set from the AutoPlayTrack extra and consumed once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Acts only while the service holds this playlist. The title comes from the service only when
     * no title view is cached, which playTrack and onStop arrange. A position of -1 shows 0:00.
     * While playing, the progress runnable is scheduled one second later.
     */
    private void updateControls() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private TextView trackTitleView;

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even without a service, so the row stays selected when
            // playback is requested later.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist. Without an adapter nothing is sent
        // to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updateControls pull the new track's title from
            // the service.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then updates the controls, so this method returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Gives the manager a playlist built with the fixed id, play order, repeat OFF and owner but
     * without the resource arrays, then sends the array ids so the manager fills it.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to the json file. The outcome
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio249563_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio249563/radio_playlist_888861_605259_249563";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio249563_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249563_track_files);
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249563_track_titles);
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249563_track_descriptions);
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249563_track_types);
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
                "Radio249563_playlist.json");
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
     * list when nothing was loaded.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.action.LOAD",
                null, this, Radio249563_PlaylistManager.class);
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
                "Radio249563_playlist.json");
        playlistIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249563.PlaylistManager.action.SAVE", null,
                this, Radio249563_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249563_playlist.json");
        // The playlist is handed over through the manager's static setter, not the intent, and the
        // setter is called before the SAVE request is started.
        Radio249563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect the shared cache file is opened before this screen's own cache file is requested,
     * so the request has an open cache to work with.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio249563_cache.dat");
            prefetchTask = new PrefetchTask();
            prefetchTask.owner = Radio249563.this;
            prefetchTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnecting also drops playbackUpdater.
            playbackUpdater = null;
        }
    };

    /**
     * Polls the service once a second while it plays. The position goes to the seek bar and time
     * text, and the runnable re-posts itself on the seek bar when there is one and on the time
     * view otherwise. Once playback stops it is not posted again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the seek bar as it is; SeekBar clamps it
                        // to its minimum, and the text shows 0:00.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Each run applies the current blinkVisible value and then flips it, so the time text
     * alternates between visible and invisible while paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // Stopping the blink always leaves the time visible, so a blink cycle cannot stop on the
        // invisible phase. Nothing happens until the time view has been looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, because onStop drops the reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only when asked for and the service holds this playlist. Play
        // and pause are always given opposite visibility, so exactly one of them shows when both
        // exist.
        if (showPause && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int newVisibility;
            if (showPause) {
                newVisibility = View.GONE;
            } else {
                newVisibility = View.VISIBLE;
            }
            playButton.setVisibility(newVisibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int newVisibility;
            if (showPause) {
                newVisibility = View.VISIBLE;
            } else {
                newVisibility = View.GONE;
            }
            pauseButton.setVisibility(newVisibility);
        }
    }

    /**
     * True whenever the service holds a playlist equal by isSame to the local one, whatever the
     * playback state, and false while the service is unbound.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaying = false;
        if (audioService != null && playlist != null) {
            isCurrentPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isCurrentPlaying;
    }

    private boolean isNewHtml(String url) {
        // False for a null URL and for the URL that last failed to give stream info.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path) {
        // Turns the cache path into a file path through the cache service and checks that the file
        // exists. Returns false when the service is unbound or the path is empty. It touches the
        // disk and is called from PrefetchTask's background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a newly loaded list to the service while keeping its current track. If the service
     * held a different list that is not the same playlist as loaded, the method returns without a
     * handover. Otherwise the index comes from the old list, or, when that no longer matches the
     * playing item, from looking the item up in loaded by item and then by URL. For example, a
     * playing track at 3 in the old copy and 5 in loaded moves loaded's cursor to 5.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.init();
                if (!previousPlaylist.matches(playlist)) {
                    if (!previousPlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int currentIndex = previousPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(previousPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list, so the rows show the
                // right state at once.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later lists are swapped into it, which keeps the listener
        // wiring.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249563));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Scrolls back to the first fully visible row stored by saveListState, or to the top
            // when nothing is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean wasSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is loading, or
                // when it is paused on a different playlist. A service busy with this same list is
                // not interrupted. The requested index is cleared either way.
                if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !wasSame) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean wasSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !wasSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat choices, separate from the
        // activity-private preferences that hold the list position.
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playOrder = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            playOrder = Playlist.PlayOrder.valueOf(storedMode);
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

    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        // Both the local list and the service's list get the new order; after onServiceConnected
        // these may be one object. commit writes the choice synchronously, and a null or empty
        // message shows no toast.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode goes to the service through its setter and is stored under REPEAT_MODE in
        // the same preferences file as the play order.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. The playback state name
            // and current index are stored too, but only when a playlist exists.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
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
     * Carry the ringtone request across the permission dialog, the system settings screen and the
     * permission callback. -1 means nothing is pending, and every ending path (grant handled,
     * refusal, cancel) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * 50 cannot collide with the permission request codes 1 to 3, so onActivityResult can
     * recognise the settings round trip.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM = 3;
    /**
     * Equal to the PERMISSION_REQUEST codes, so requestRingtonePermission can switch on the same
     * value whether it came from a context-menu group or from the settings round trip.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
    /**
     * Passed to SetRingtoneService and getRingtoneTypeName. The alarm type is 4, not 3, so request
     * codes and types are not interchangeable.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        // The request is recorded first, because both the rationale dialog and
        // onRequestPermissionsResult read it back from the fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal an explanation dialog is shown first, and only its positive
            // button asks the system. Otherwise the system is asked at once. Either way the answer
            // arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlgInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, not the parameter,
                                        // so the result callback maps it to the same ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Radio249563.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set at once and the pending
            // request is cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXT_STORAGE_RINGTONE:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXT_STORAGE_ALARM:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Explains why system settings access is needed. The positive button opens the system
        // screen for this package and the flow resumes in onActivityResult with
        // REQUEST_WRITE_SETTINGS; any other button or a cancel drops the request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener onButton,
                                      DialogInterface.OnCancelListener onCancel) {
        // onButton is passed twice, and its own switch on which tells BUTTON_POSITIVE from
        // BUTTON_NEGATIVE; onCancel handles dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onButton)
                .setNegativeButton(android.R.string.cancel, onButton)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install, so the check only applies from
        // Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist, a valid index, not a
        // live stream, and for the ringtone type a phone radio. The first failure shows its toast
        // and stops. On success the item, the playlist folder and the type go to
        // SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses after the title in artist, album, year order,
                // comma-separated and skipping empty parts. For example, title "Song", artist "A",
                // no album, year "1999" gives "Song (A, 1999)"; with only a year it gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // For URL streams the URL follows the title after a space. Without a title the URL
                // alone is used, and the result is always placed into the listening_to format.
                if (item.isShareable()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // Compared by reference, so only an instance other than the one returned by
        // StreamInfo.empty() counts as real stream info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed below the item title after two line separators, for
            // example "Station", a blank line, then "Current Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // Five lines in order: online or offline (any non-zero serverStatus counts as online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Live streams have no artist, album or year, so these are cleared; the description always
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The task and item are cleared before posting, so a save made before the runnable runs
        // does not restart the fetch. Dialog work is posted to the handler because the method is
        // called from task completion callbacks.
        asyncTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily, and a layout without it makes this a no-op.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the saved state still keeps the
        // last title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Maps the type values 1, 2 and 4 to display names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void applyToolbarTheme(int accentColor) {
        // -1 means no accent is known, so the contrast color of the toolbar theme is used when the
        // theme resolves. Otherwise the previous themeColor stays. themeColorAlt starts from
        // themeColor and is blended with the theme when one resolves.
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }
        themeColorAlt = themeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take the
        // same color; views missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Group ids carry the context-menu action, while the item id carries the track index, as
     * onContextItemSelected expects.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_NOPLAY = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The item whose info is being fetched. Non-null means a fetch is pending; it is parcelled
     * into the saved state so a restart can continue it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by each completion.
     */
    TrackInfoTask asyncTask;

    /**
     * The display rotation read in onCreate; -1 until it has been read.
     */
    private int rotation = -1;
}
