/*
 * An activity that lists radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService keeps per-track download and playback
 * records. The playlist is built in one of two ways. It comes straight from string-array
 * resources, or, when those resources are expandable, from Radio249565_PlaylistManager, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers three local receivers, and onStop undoes each of those steps and saves an
 * expandable playlist. Most UI updates are gated on the shared playlist and audioService fields
 * holding the same playlist (isSameAs). Row context menus lead to a track-info dialog flow, a
 * permission flow for setting ringtones, sharing, and cache actions keyed by menu group id.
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
 * Serves as its own click listener for the transport buttons and as the row click and context-menu
 * listener handed to AudioListAdapter in refreshList, so every row interaction comes back into
 * this class with a row position.
 */
public class Radio249565 extends AndromoActivity
                         implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Used as the builder path of every Playlist this activity builds, both the resource-built
     * list in onCreate and the shell handed to the manager in loadPlaylistTracks.
     */
    private static final String LOADED_PLAYLIST_KEY = "Radio249565/radio_playlist_888861_605259_249565";
    /**
     * The one file name passed to the playlist manager for LOAD, EXPAND and SAVE requests, so a
     * saved list is the one read back later.
     */
    private static final String PLAYLIST_FILENAME = "Radio249565_playlist.json";
    /**
     * Opened by the cache service as soon as cacheConnection connects, before the downloaded-file
     * cache below is requested and before CacheSyncTask starts.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String DOWNLOADED_CACHE_FILENAME = "Radio249565_cache.dat";
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    /**
     * Bundle keys written by onSaveState and read back in onCreate; the artist, year, shoutcast
     * and description keys hold the same text as the string literals used in onSaveState, so each
     * saved value is found again on restore.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_DOWNLOADED_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_NOT_RUNNING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These three keys go into the activity's own preferences from saveListState, not into the
     * instance bundle, so the list position survives a full restart; refreshList reads
     * LIST_INDEX_KEY back.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog;
     * GETTING_TRACK_INFO_DIALOG is the progress dialog whose preparation starts the fetch, and
     * TRACK_INFO_DIALOG shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids; the menu item id carries the row position, so onContextItemSelected
     * reads the action from the group and the track from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * The text most recently put on the title view via setTrackTitle; it is saved in the bundle
     * and compared against the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheConnection's callbacks and cleared in onStop after unbinding, so onStart
     * binds the cache service again only when no binding is held.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;
    /**
     * Inflated in onCreateDialog for the info dialog and looked up again in onPrepareDialog and
     * onSaveState; it is null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveState and applied by a
     * post in onPrepareDialog so the description reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the model for the info dialog: showTrackInfo or the other info
     * callbacks fill them, onPrepareDialog binds them, and onSaveState/onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved in the bundle so that, when the progress
     * dialog is prepared again after recreation, onPrepareDialog can restart the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream for which no stream info came back; isNewBadHtml compares
     * against it so the same URL is not fetched again. It is volatile so a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; decides whether onStop
     * saves the list and whether onRestart asks the manager for status.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item; expanding its action view shows loading progress, so it is null when
     * the menu has not been built or refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress should show but the menu item does not exist yet; onCreateOptionsMenu
     * checks it and expands the item once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHolder pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppTitles.getDefaultId, and the value
     * is later passed to AppTitles.getTitle for the fallback share text.
     */
    int defaultTint = -1;
    /**
     * These two hold the request code (1 ringtone, 2 notification, 3 alarm) and row position
     * across permission dialogs and the system settings screen; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starts as -1 with bit 29 cleared, which is 0xDFFFFFFF; applyColorTheme overwrites colorValue
     * and toolbarTint, and colorValue keeps this start value if no theme color is found.
     */
    private int colorValue = -1 & ~0x20000000;
    private int toolbarTint = -1 & ~0x20000000;

    /**
     * serviceStarting covers the gap between bindService and onServiceConnected; onStart checks
     * both flags so it does not bind twice, and onStop unbinds if either is set, because the bind
     * call itself created the binding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches: onCreateContextMenu adds a row menu item only for the switches that are
     * on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Toggled on each blink tick; the tick shows the time view when this is true and hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, which is on the main thread, so posts through it
     * run on the main thread; showTrackInfo and the info fetch fallbacks use it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start from the launching intent's AutoPlayTrack extra, or -1; onServiceConnected or
     * refreshList consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService: on connect it syncs the UI and reconciles the service's
     * playlist with this activity's, then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's reference rather than the binder itself,
            // so audioService can still be null here; the checks below guard for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the title and time shown at once come
            // from whatever the service already holds, if that playlist matches ours.
            updatePlaybackUi();

            // A paused service holding our playlist gets the blinking time display at once; the
            // STATE_CHANGED receiver does the same for later pauses.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // The service has no usable list, so it takes ours as it is and auto-start is
                // turned off; otherwise the service keeps its own list unless it matches ours.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equal playlist, the activity adopts the
                    // service's instance, so current index and playback state come from the
                    // service, and the adapter is rebound so rows reflect that instance.
                    boolean replaced = playlist.isSameAs(serviceList);
                    if (replaced) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit autoplay row wins over autoPlayPending; both are cleared after use
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService: on connect it opens the cache file, requests the
     * downloaded-file cache, and starts a fresh CacheSyncTask to reconcile records with the
     * current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.openCache(CACHE_FILENAME);
            audioCacheService.requestLoad(DOWNLOADED_CACHE_FILENAME);
            // A new task is made on each connect because an AsyncTask can run only once; onStop
            // cancels it and drops the reference.
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The tick body flips the time view between visible and invisible; stopBlinking stops the
     * controller and forces the view visible so it is not left hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the time text (and seek bar, if present) from the service position; -1 means no
     * position and is shown as 0:00. While the service reports playing it reposts itself every
     * 1000 ms through whichever view it updated, so the chain ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // TimeFormatter turns the position into the display string put on the time
                        // view.
                        String seekValue = TimeFormatter.format(position);
                        setTimeText(seekValue);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String seekValue = TimeFormatter.format(position);
                        setTimeText(seekValue);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. For a title "Song" with artist "A", no album and year
     * "1999", the branches give "Song (A, 1999)"; with all three it is "Song (A, B, 1999)", and
     * with none the parentheses are left out. A shareable item gets a space and its URL appended;
     * an item without a title falls back to the bare URL. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildShareText(AudioItem audioItem) {
        String audioTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                title += (", " + year);
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                audioTitle = title;
                // isShareable decides whether the URL goes into the text; the title text is kept
                // either way.
                boolean hasUrl = audioItem.isShareable();
                if (hasUrl) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    audioTitle = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, audioTitle);
    }

    /**
     * Last step before setting a ringtone: makes sure external-storage write permission is held.
     * The pending code and track are stored first because the rationale dialog and
     * onRequestPermissionsResult both read them later. With permission already granted it
     * dispatches at once: 1 ringtone, 2 notification, 3 alarm.
     */
    private void saveTrackWithPermission(int requestCode, final int currentTrack) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = currentTrack;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale path waits for the user: OK requests the permission using the stored
            // pendingRequestCode, while Cancel, other buttons or dismissing the dialog clear both
            // pending fields so a stale request is not resumed.
            if (shouldShowRationale) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // default and BUTTON_NEGATIVE do the same thing, so the order of the cases
                        // has no effect.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249565.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
                return;
            } else {
                // No rationale needed, so the system prompt is shown at once; the outcome arrives
                // in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        switch (requestCode) {
            case 1:
                setAsRingtone(currentTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(currentTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a synchronous dispatch so onActivityResult cannot run the same request
        // again.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter falls through to loadPlaylistTracks.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.action.LOAD", null, this,
                Radio249565_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows stream info for an item. The dialog work is posted to the handler, so the caller's
     * thread does not matter. infoTask and pendingItem are cleared right away so a save during the
     * post does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog entirely rather than dismissing it, so the next
                    // showDialog of that id rebuilds it and goes through onPrepareDialog again.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcastInfo;
                    // Null and the exact object returned by StreamInfo.empty() both mean no stream
                    // data; the comparison is by reference.
                    if (info == null || info == StreamInfo.empty()) {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    } else {
                        // With a song title the heading becomes two lines apart: item title "Radio
                        // X" and song "Tune" give "Radio X", a blank line, then "Tune".
                        String lineEnd = System.getProperty("line.separator");
                        String title;
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // online != 0 picks the online status string; listener counts, peak,
                        // maximum and bitrate follow, each on its own line.
                        shoutcastInfo = getString(
                                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineEnd;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutcastInfo += lineEnd;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        shoutcastInfo += lineEnd;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));
                        shoutcastInfo += lineEnd;
                        shoutcastInfo += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream info has no artist, album or year, so these are blanked;
                    // onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Remembers a live URL that produced no info; onPrepareDialog then shows the
                    // empty info straight away for that URL instead of fetching again.
                    if ((info == null || info == StreamInfo.empty()) && item.type.isLive() && isNewBadHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Applies the play order to both the activity's playlist and the service's, then stores its
     * enum name under PLAYLIST_MODE so getShuffleMode returns it later. The toast appears only for
     * a non-empty message, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlayOrder shuffleMode, String shuffleString) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (shuffleString != null && shuffleString.length() > 0) {
            showToast(shuffleString);
        }
    }

    /**
     * Same pattern for repeat: the service, the local playlist and the REPEAT_MODE preference are
     * updated, and a toast is shown only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatString != null && repeatString.length() > 0) {
            showToast(repeatString);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press or tapping outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the caller says playback is on and the service holds this
     * activity's playlist; in every other case Play is shown. Buttons are looked up on first use
     * and cached in fields.
     */
    private void updatePlayPauseButtons(boolean now) {
        boolean shouldShowPause = now && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the cache service's
     * path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last live URL with no info; null URLs count as not
     * new.
     */
    private boolean isNewBadHtml(String m3uUrl) {
        return m3uUrl != null && !m3uUrl.equals(lastBadHtml);
    }

    /**
     * Shown when system-settings write access is missing: OK opens the system screen for this
     * package with request code 50, and onActivityResult picks the flow up from there using the
     * stored code and track.
     */
    private void requestWriteSettings(int requestCode, final int currentTrack) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = currentTrack;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                        // Request code 50 is the one onActivityResult checks to resume the
                        // ringtone flow.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has no list yet,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                // If the service's list matches the activity's old one, index recovery is skipped
                // and the service's state is copied over. Otherwise the service must hold a list
                // equal to the new one, or the service is left untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when its item is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by identity and then by URL, and any invalid result leaves the
                    // new list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows and controls built from the new list show paused or
                // playing correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused so quick repeated toggles replace the message instead of queueing
     * several toasts; empty or null text shows nothing.
     */
    private void showToast(String text) {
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
     * An argument of -1 means take the text color of the toolbar theme; if that attribute does not
     * resolve, colorValue keeps its previous value. The chosen color is applied as an SRC_IN
     * filter to the play, pause and stop icons and as text color to title and time.
     */
    private void applyColorTheme(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                colorValue = color;
            }
        } else {
            colorValue = color;
        }
        toolbarTint = colorValue;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), colorValue);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorValue);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorValue);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live item. Each
     * failure shows its own long toast. The outcome of the work itself is broadcast back to
     * ringtoneReceiver.
     */
    private void setAsRingtone(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony()) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // A device without telephony cannot set a phone ringtone, so only that
                            // type is refused; notification and alarm sounds still go to the
                            // service.
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                final String label = getString(R.string.unable_to_set_ringtone_on_wifi);
                                Toast toast = Toast.makeText(this, label, Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        final String label = getRingtoneLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, label);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String label = getRingtoneLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the view up on first use; when the layout has no time view the call does nothing.
     */
    private void setTimeText(String position) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }

    /**
     * Sets the current index first so the playlist handed to the service already points at the
     * chosen row, then sends PLAY with the index. Nothing happens when the service is not bound or
     * the adapter has no item at that row.
     */
    private void playTrack(int currentTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrack);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem evt = adapter != null ? (AudioItem) adapter.getItem(currentTrack) : null;
        if (evt != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", currentTrack);
                startService(startIntent);
                // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
                // again, since it only sets the title while this field is null.
                trackTitleView = null;
                // If the binding was lost, binding again with the same intent makes
                // onServiceConnected refresh the UI; otherwise the UI is refreshed right away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Records the text in statusText as well as showing it, so it survives recreation and can be
     * compared with the no_track string.
     */
    private void setTrackTitle(String position) {
        statusText = position;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(position);
        }
    }

    /**
     * The repeat mode applied to each playlist the manager delivers in PlaylistManagerReceiver:
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to label strings for error messages; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int labelRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild from the track resources. An empty playlist carrying the path, play order,
     * repeat OFF and this class name as id is handed to the manager through its static slot before
     * the EXPAND request, which also asks it to save the result. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh item shows progress until then.
     */
    private void loadPlaylistTracks() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249565_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = LOADED_PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio249565_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249565_track_files);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249565_track_titles);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249565_track_descriptions);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249565_track_types);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshState();
    }

    /**
     * Creates the adapter on first call and later just swaps in the current playlist, then scrolls
     * to the row saved by saveListState (0 if none).
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio249565));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int scrollPos = settings.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPos);
                }
            }

            // Autoplay does not interrupt other playback: the requested row (or row 0 for
            // autoPlayPending) is played only if the service is stopped, or paused on a different
            // playlist. The request is consumed in either case.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * A named preference file for play order and repeat mode, separate from getPreferences, which
     * holds this activity's list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    // The stored play order, else the playlist's or the service's.
    private Playlist.PlayOrder getShuffleMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
        // SEQUENTIAL is used only when there is no stored value, no playlist and no service.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlayOrder order = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
     * the playlist's playback state and current index, committed at once.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only: true whenever the service holds a playlist equal to this one,
     * whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Forces the time view visible after stopping, because the blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 no runtime grant exists, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress now if the menu item exists; otherwise sets progressWhenReady so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void updateRefreshState() {
        boolean start;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        } else {
            start = true;
        }
        progressWhenReady = start;
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and the time text to 0:00.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the progress view and clears the deferred flag so a later menu build does not show
     * progress again.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this activity's playlist. Sets the title only if the
     * title view is not cached yet, shows the position (0:00 for -1 or no track), and starts the
     * one-second progress updates while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position == -1) {
                    setTimeText("0:00");
                } else {
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes through the manager's static slot, because the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.action.SAVE", null, this,
                Radio249565_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio249565_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds items only for a valid row; each item id is the row position and each group id is the
     * action. The ringtone item also needs telephony, matching setAsRingtone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249565_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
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

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. The grant is checked again
     * because the user can come back without granting it. If granted and a request is pending, the
     * flow moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    saveTrackWithPermission(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the current row, or row 0 with no
     * playlist. Pause and stop only forward actions to the service. The handlers do nothing when
     * the service is not bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved order,
                // stored preference first.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF.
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
     * The item id is the row position; -1 falls to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info only records the item and shows the progress dialog; onPrepareDialog starts the
        // actual fetch for pendingItem.
        if (groupId == CONTEXT_MENU_GROUP_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    pendingItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        // For ringtone, notification and alarm, write-settings access is handled first
        // (requestWriteSettings) and storage permission second (saveTrackWithPermission). A
        // switched-off feature breaks out and still returns true, consuming the selection.
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildShareText(selected);
                            // An empty share text falls back to the listening_to string with the
                            // app title.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppTitles.getTitle(this, defaultTint)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Group 11 downloads a downloadable, non-live item and plays it afterwards. A
            // PendingIntent for PLAY carrying row, playlist id, manager prefix, title and a nested
            // reload PendingIntent is handed to the cache service directly, or through a DOWNLOAD
            // intent when the service is not bound. Each PendingIntent gets a new IdGenerator
            // code, so earlier ones with otherwise equal intents are not reused.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249565_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio249565_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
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
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 downloads without autoplay, directly through a bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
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
            // Group 13 cancels a download and needs a bound cache service; otherwise it falls
            // through to return true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this same playlist.
            case 16:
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
            // Group 18 resets the stored progress for the row's URL to 0. If the row is playing in
            // the service, playback is stopped first; rows are redrawn only when something
            // changed.
            case 18:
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
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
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
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order: inflate the control stub and wire its buttons, create the list, restore saved
     * state, read the launch intent, then pick the playlist source. Services and receivers are
     * connected later in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249565_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTint == -1) {
            defaultTint = AppTitles.getDefaultId(this);
        }

        // restoringInfo is true when the info dialog was showing or a fetch was in progress at
        // save time; it decides the cache age below.
        boolean restoringInfo;
        if (bundle != null) {
            restoringInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringInfo;
            lastBadHtml = bundle.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringInfo = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_DOWNLOADED_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = bundle.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean(START_PROGRESS_NOT_RUNNING);
            needRefresh = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read here and consumed once the list and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager reports it is already loading or expanding, no new request is sent and
        // the broadcast registered in onStart delivers the result; an expand in progress turns on
        // refresh progress.
        if (!Radio249565_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249565_track_types, R.array.Radio249565_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a cached list up to 86,400,000 ms (24 h) old is accepted; when info
                // dialog state is being restored the age limit is 0.
                long maxAge = !showingTrackInfo && !restoringInfo ? 86400000L : 0L;
                loadPlaylistFromCache(maxAge);
            } else {
                // Non-expandable tracks are built directly from the resources and shown at once,
                // with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = LOADED_PLAYLIST_KEY;
                builder = builder.withResources(this, R.array.Radio249565_track_files, R.array.Radio249565_track_titles,
                        R.array.Radio249565_track_descriptions, R.array.Radio249565_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so the
            // refresh item appears.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249565_track_types, R.array.Radio249565_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio249565_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen rotation at creation time, stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a foreground color.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them on every
     * show. OK or cancel on the info dialog clears showingTrackInfo so it is not brought back
     * after recreation. Cancelling the progress dialog cancels the fetch and removes the dialog so
     * the next request gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced onto the action bar with its icon when enabled, and removed otherwise.
     * Refresh is kept only while needRefresh, and deferred progress is applied once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu bundle) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, bundle);
        if (shareMenuShown) {
            MenuItem item = bundle.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            bundle.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = bundle.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            bundle.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, bundle, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and rebuilds from resources. The repeat items need a
     * playlist and are left to the superclass without one. The shuffle items apply the mode but
     * report unhandled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                loadPlaylistTracks();
                getEventName();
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
            // Share prefers the service's now-playing text unless it is the no_track string, plus
            // the current item's URL if shareable; otherwise it uses the playlist's current item.
            // Empty text falls back to the app title.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, defaultTint)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * List position and playback index are saved on every pause, so refreshList can scroll back to
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog each section's heading, divider and text are shown when its value is
     * non-empty and hidden otherwise. Missing views are skipped.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String boundTitle;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        boundTitle = trackInfoTitle;
                        titleText.setText(boundTitle);
                    } else {
                        boundTitle = getString(R.string.track_has_no_title);
                        titleText.setText(boundTitle);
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
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    int scrollY = trackInfoScrollY;
                                    scrollView.scrollTo(0, scrollY);
                                }
                            };

                            scrollView.post(r);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio249565StreamInfoCallback(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.url});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener fileListener = new Radio249565TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // With folder "audio" and URL "a.mp3" the asset path is "audio/a.mp3"; an
                        // empty or null folder uses the URL alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio249565TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {item.url});
                return;
            }
            // Without a pending item, an error runnable is posted through the handler.
            if (handler != null) {
                handler.post(new Radio249565TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu bundle) {
        return super.onPrepareOptionsMenu(bundle);
    }

    /**
     * The system result carries only the request code, so the track comes from
     * pendingPermissionTrack. Both pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are checked again here. If the manager's stored status is EXPANDED
     * the list is rebuilt from resources; if SAVED, the saved file is loaded with the 24-hour
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio249565_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistTracks();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        onSaveState(bundle);
    }

    /**
     * The scroll position is read from the live dialog view, because trackInfoScrollY is only
     * updated here. pendingItem is stored only when a fetch is in progress.
     */
    private void onSaveState(Bundle bundle) {
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_DOWNLOADED_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_NOT_RUNNING, progressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service with a START action and player type 3, guarded so a bind already
     * in progress is not repeated. Also binds the cache service and registers the three local
     * receivers, each only if not already held. The final UI refresh uses any service reference
     * still held from before.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, and unregisters receivers. The null fields let onStart
     * set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio249565_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    /**
     * A background of -1 leaves the control bar color alone; the foreground goes to
     * applyColorTheme, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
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
            if ("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's list with
     * this activity's repeat and play order, sync it into the service and refresh the rows. LOADED
     * also saves the list and restores blink state; EXPANDED hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards isSameAs would compare
                // against the new list; it records whether the service was empty or on this
                // activity's old list.
                boolean keepService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loaded = Radio249565_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable cached list, so the list is rebuilt from the track resources.
            if ("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistTracks();
                return;
            }
            if ("com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loaded = Radio249565_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
                return;
            }
            // Reached only for the ERROR action; of the error statuses, only ERROR_EXPANDING needs
            // the refresh progress hidden.
            if (!"com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.QuariRio.RadioPlayer.Radio249565.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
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

    /**
     * Handles playback broadcasts. Every action is ignored while the service holds a different
     * playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing sets the new title, shows pause, stops blinking and zeroes the
                    // time. Stopped clears the title unless it already shows no_track. Playing
                    // refreshes the UI and restarts progress updates, and Paused starts blinking.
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
                        if (statusText != null
                                && !statusText.equals(Radio249565.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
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
                // Rows are redrawn on every state change so per-row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty text becomes the no_track string. While the service is stopped, incoming text
            // is blanked unless the title currently shows no_track.
            if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Radio249565.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio249565.this.getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action reaches the message; a non-null error message replaces the
            // title.
            if (!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache records in line with files on storage and with the service's playback
     * state, one playlist row at a time on a background thread, stopping early if cancelled. The
     * result is a Boolean saying whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                if (audioService != null) {
                    boolean isCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() stands in for
                    // its current item, so no row counts as the playing row.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isPlayingItem = trackItem.isSameAs(currentItem);
                            if (audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // A record marked saved loses that mark when storage is
                                    // unavailable or its file is gone.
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

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only while the network is
                                // available, and only for downloadable, non-live items.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        audioCacheService.downloadFile(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left as it is.
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved and downloaded checks run; rows
                    // needing no change continue without setting the changed flag.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (audioCacheService.isDownloaded(url)) {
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
         * Rows are redrawn only if the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
