/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService while reflecting its state from local broadcasts. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved as a JSON
 * file by Radio249564_PlaylistManager, whose result broadcasts hand the new playlist to both the
 * list adapter and the service. A second bound AudioCacheService keeps per-item download state,
 * which CacheSyncTask reconciles on a background thread right after that service connects. Context
 * menu entries set ringtone, notification or alarm sounds through SetRingtoneService after
 * write-settings and storage permission, share an item, manage downloads, or open a track info
 * dialog filled by background lookup tasks. Services are bound and receivers registered in
 * onStart, and both are released in onStop; pendingType and pendingTrack carry a sound request
 * across the permission prompts.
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
 * The activity is its own click listener for the transport buttons and its own row click and
 * context menu listener for the list adapter, so every user action ends up in a method of this
 * class.
 */
public class Radio249564 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Used by isParentReachable to decide whether up navigation has a parent to go to.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that it can
     * be saved in the instance state and compared with the no_track string.
     */
    private String statusText;
    /**
     * Null until playerConnection connects, and set back to null in onDestroy; nearly every use
     * below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true in onStart as soon as the bind is requested and again on connection, so onStop
     * unbinds even if the connection never arrived.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciliation task started once the cache service connects; cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog and onSaveInstanceState look
     * up its child views.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog, saved with the instance state and reapplied when the
     * dialog is next prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; fillTrackInfo writes them and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up; saved under GettingTrackInfo so a lookup in
     * progress restarts after recreation, and cleared once a result is shown or the lookup is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup for dialog 3, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Stream url whose info lookup should not be repeated.
    volatile String lastBadHtml;

    /**
     * True when the playlist is built through the playlist manager (load/expand/save) rather than
     * straight from resources; controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Read in onServiceConnected and setupList: when set, track 0 starts once both the playlist
     * and the service exist, after which it is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null until the menu is created or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should show but the menu item did not exist yet;
     * onCreateOptionsMenu shows it once the item appears.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; may be the same object the service plays, or a separate copy
     * that isSameAs matches.
     */
    private Playlist playlist;
    private ServiceHolder holder;
    /**
     * Only ever assigned when a Stopped broadcast looks it up, and cleared in onStop; every use
     * checks it for null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate replaces it with AppTitles.getDefaultId, used for the
     * fallback share text.
     */
    private int appNameResId = -1;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm, doubling as the permission request code; -1
     * means no request is waiting. pendingTrack holds the playlist position for the same request.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and texts; applyThemeColors overwrites it before it is
     * applied to any view.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set on connection, bindRequested when bindService has been called; onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu options for saving ringtones and other sounds, and sharing.
    private boolean ringtoneEnabled = false;
    /**
     * Read by onCreateContextMenu to add, and by onContextItemSelected to act on, the matching
     * menu entries.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the pause blink: each blink tick shows the time field when true, hides it when
     * false, then flips this flag.
     */
    private boolean textVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, which lets
     * background lookups update dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is played
     * once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Service connection for the AudioService.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Connection callback: takes the service, shows what it is playing, and reconciles the
        // service's playlist with this one before any requested autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            Playlist servicePlaylist;

            // The binder carries a reference to the service instead of the service itself;
            // audioService can still come out null here, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshNowPlaying();

            // When the service is paused on this very playlist, the time field starts blinking
            // right away, as it would after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Playlist reconciliation needs both sides; without a playlist yet, setupList performs
            // the autoplay later.
            if (playlist != null && audioService != null)
            {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already holds an equivalent playlist, so the activity switches
                    // to the service's object and both share one current index and play order.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The service already plays this playlist, so use its copy.
                        playlist = servicePlaylist;
                        // Player type 3 is the value every request from this activity sends as
                        // PLAYER_TYPE; autostart is turned off so the service waits for an
                        // explicit play.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so it is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track named in the launching intent takes priority over autoPlayPending, and
                // returning here keeps track 0 from starting after it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    // if a track is specified by intent, this is the only autoplay.
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Opens the cache file before asking for the saved state to load, then starts
        // CacheSyncTask, which needs audioCacheService already set.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.openCache("audio_cache.dat");

            // Restore any previous state.
            audioCacheService.requestLoad("Radio249564_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, service and cache service through host, so host must be
            // set before execute.
            cacheTask.host = Radio249564.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            holder = null;
        }
    };

    // Timer to blink Time field when player is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        // Blink tick: only does anything once timeCurrentView has been looked up.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    // Updates the SeekBar and/or timeCurrentView during play.
    private Runnable progressRunnable = new Runnable()
    {
        // Progress tick: shows the service position and schedules itself again 1000 ms later only
        // while the service reports playing, so the loop ends by itself on pause or stop.
        @Override
        public final void run()
        {
            // No service means nothing to poll; the loop stops and refreshNowPlaying restarts it
            // later.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int progress = audioService.getPosition();
                // getPosition returns -1 when there is no position; the seek bar is given that
                // value and the time shows 0:00.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                // Without a seek bar only the time text is updated and the repost goes through the
                // time view.
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /* Builds the share text for an item. */
    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the non-empty parts plus the url when
        // shareable, then wraps it in the listening_to string. Example: title "Song", artist "A",
        // no album, year "1999" gives "Song (A, 1999)". With no title the url alone is used.
        String mesg = "";
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                mesg = item.title;

                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // The bracket is added only if at least one of artist, album or year is non-empty,
                // so a title alone has no empty "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    mesg += " (";

                    // Album and year are appended after the artist with ", " separators; without
                    // an artist the album leads, and with neither only the year is written.
                    if (hasArtist)
                    {
                        mesg += artist;

                        if (hasAlbum)
                        {
                            mesg += ", " + album;
                        }

                        if (hasYear)
                        {
                            mesg += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        mesg += album;

                        if (hasYear)
                        {
                            mesg += ", " + year;
                        }
                    }
                    else
                    {   // only have year
                        mesg += year;
                    }

                    mesg += ")";
                }

                // The url is appended after a single space only for shareable items.
                if (item.isShareable())
                {
                    if (mesg.length() > 0)
                    {
                        mesg += " ";
                    }

                    mesg += item.url;
                }
            }
            else
            {
                // No title: the url, if any, becomes the whole description.
                if (item.url != null && item.url.length() > 0)
                {
                    mesg = item.url;
                }
            }
        }

        // Even an empty description goes through the listening_to format string.
        return getString(R.string.listening_to, mesg);
    }

    /**
     * Entry point for the three sound types: records the request, then either asks for storage
     * permission (with a rationale dialog when the platform wants one) or, if already granted,
     * starts setting the sound at once and clears the request.
     */
    private void requestSoundPermission(int typeAndPermissionCode, int playlistIndex)
    {
        String message;
        pendingType = typeAndPermissionCode;
        pendingTrack = playlistIndex;
        // Writing the sound file needs external storage permission; onRequestPermissionsResult
        // continues with the saved pendingType and pendingTrack when the answer comes back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                message = getString(R.string.file_save_permission_request);
                // Confirm asks the platform for permission using pendingType as request code;
                // cancel, any other button or dismissing the dialog drops the waiting request.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: request directly, with the type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeAndPermissionCode);
            }
        }
        else
        {
            // Permission already held: type 1 sets a ringtone, 2 a notification sound, 3 an alarm
            // sound.
            switch (typeAndPermissionCode)
            {
                case 1:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished here, so the pending fields go back to -1.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the JSON playlist file, passing a maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadService = new Intent("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.action.LOAD", null, this,
                Radio249564_PlaylistManager.class);
        loadService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249564_playlist.json");
        loadService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadService);
    }

    /**
     * Called with the lookup result; clears the running task and pending item, then on the UI
     * thread swaps the progress dialog 3 for the filled info dialog 2 with its scroll reset to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        // The lookup callbacks may run off the UI thread, so the dialog work is posted to
        // uiHandler.
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the order on both the local playlist and the service's one, since they can be different
     * objects. The choice is stored under PLAYLIST_MODE, which getPlaylistMode reads back.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String mesg)
    {
        // Both orders are set because the service's playlist can be another object than the local
        // one.
        Playlist apl;
        SharedPreferences.Editor ed;

        if (playlist != null)
        {
            playlist.playOrder = playOrder;
        }

        // apl is the service's playlist, or null when the service is not bound.
        if (audioService != null)
        {
            apl = audioService.getPlaylist();
        }
        else
        {
            apl = null;
        }

        if (apl != null)
        {
            apl.playOrder = playOrder;
        }

        // Remember mode across sessions.
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the choice is stored before the toast appears.
        if (prefs != null)
        {
            ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", playOrder.name());
                ed.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle button passes a message.
        if (mesg != null && mesg.length() > 0)
        {
            showToast(mesg);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it under REPEAT_MODE,
     * and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String mesg)
    {
        SharedPreferences.Editor ed;

        if (audioService != null)
        {
            // The service takes the mode through a setter while the local playlist field is set
            // directly.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Remember mode across sessions.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (mesg != null && mesg.length() > 0)
        {
            showToast(mesg);
        }
    }

    // Fills the track info dialog fields from the item and its stream info.
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        // Fills the track info fields. With stream info, the title becomes the item title, a blank
        // line and the current song; the statistics block holds online status, current/unique
        // listeners, peak, max and bitrate, one per line. Without info only the item title and
        // description are shown.
        String shoutcast;

        // StreamInfo.empty() counts as no information, the same as null.
        if (info != null && info != StreamInfo.empty())
        {
            String property = System.getProperty("line.separator");
            // Two line separators put a blank line between the station title and the song; with an
            // empty song title only the station title is kept.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty strings so onPrepareDialog hides those sections
        // for radio items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so the callers switch on the which argument;
     * cancelListener covers back press or tapping outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause while this playlist is playing, play otherwise.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        // Update the play/pause buttons.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // The buttons are looked up lazily because the controls come from a ViewStub and may be
        // missing.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; with lastBadHtml null, any non-null
     * url counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Records the sound request and offers the system screen for modifying system settings for
     * this package; onActivityResult with request code 50 resumes the request if the permission
     * was granted.
     */
    private void requestWriteSettings(int typeAndPermissionCode, int playlistIndex)
    {
        pendingType = typeAndPermissionCode;
        pendingTrack = playlistIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track if the service plays it.
    private void setupPlaylist(Playlist newPlaylist)
    {
        // Keeps the service's current track when the new playlist replaces one it plays. If the
        // service's playlist does not match the old local one and is not equivalent to the new
        // one, nothing is changed.
        Playlist servicePlaylist;
        AudioItem current;
        int index;

        if (audioService != null && newPlaylist != null)
        {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.init();
                // When the service playlist matches the local one, no index work is needed; only
                // the playback state is copied and the playlist handed over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Use the service playlist's own index unless it is -1 or points at an item
                    // other than the service's current item; then the current item is looked up in
                    // the new playlist, first by item and then by url.
                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state so list rows reflect
                // what is playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null and empty text; otherwise shows it through the single reused Toast.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Takes the control colour, or -1 to take it from the toolbar theme's text colour, and tints
     * play, pause, stop, track title and time with it.
     */
    private void applyThemeColors(int swatchColor)
    {
        int theTheme;

        // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
        if (swatchColor == -1)
        {
            theTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theTheme != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theTheme));
                activeColor = swatchColor;
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        // accentColor starts as activeColor and is replaced by the theme's tint colour when a
        // toolbar theme exists.
        accentColor = activeColor;

        theTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theTheme != 0)
        {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theTheme), activeColor);
        }

        // Set tints for the control views.

        ImageView tview = (ImageView) findViewById(R.id.play);
        if (tview != null)
        {
            tview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        tview = (ImageView) findViewById(R.id.pause);
        if (tview != null)
        {
            tview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview2 = (TextView) findViewById(R.id.track_title);
        if (tview2 != null)
        {
            tview2.setTextColor(activeColor);
        }

        tview2 = (TextView) findViewById(R.id.time_current);
        if (tview2 != null)
        {
            tview2.setTextColor(activeColor);
        }

        tview = (ImageView) findViewById(R.id.stop);
        if (tview != null)
        {
            tview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * for ringtones a telephony device, showing a message at the first failure; only then does it
     * start SetRingtoneService with the item, folder and type.
     */
    private void startSetRingtone(int playlistIndex, int ringtoneType)
    {
        Intent setRingtoneService;
        AudioItem selectedItem;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(playlistIndex))
                {
                    selectedItem = playlist.getItem(playlistIndex);
                }
                else
                {
                    selectedItem = null;
                }

                if (selectedItem != null)
                {
                    // A live stream has no file to save, so it cannot become any kind of sound.
                    if (selectedItem.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone; notification and alarm sounds are still allowed on
                    // devices without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    setRingtoneService = new Intent(this, SetRingtoneService.class);
                    setRingtoneService.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneService.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneService.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(setRingtoneService);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use and writes only if it exists.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays a track: marks it current in the local playlist, hands the playlist to the service and
     * sends a play intent with the track index. If the service is not bound yet, it is bound with
     * the same intent and the display refresh waits for onServiceConnected.
     */
    private void playTrack(int trackNum)
    {
        Intent i;
        AudioListAdapter adapter;
        AudioItem item;

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNum);
        }

        adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; no adapter or no item at that position means nothing is
        // sent.
        item = (adapter != null) ? (AudioItem) adapter.getItem(trackNum) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", trackNum);

            startService(i);

            // Clearing the cached title view makes refreshNowPlaying reload it and write the
            // service's now playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshNowPlaying();
        }
    }

    /**
     * Stores the text in statusText first, so it survives even when the title view cannot be
     * found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Default repeat mode applied to every playlist this activity builds or receives.
     */
    private static Playlist.RepeatMode getRepeatModeOff()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int t)
    {
        int result;

        switch (t)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + t);
        }

        return getString(result);
    }

    /**
     * Gives "radio_event".
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist descriptor (path, automatic load mode, saved play order, repeat off, this
     * class's name as id) with the manager, then asks it to expand from the resource arrays and
     * save the result to the JSON file. Progress shows until PLAYLIST_EXPANDED or an expanding
     * error hides it.
     */
    private void refreshPlaylist()
    {
        Intent expandService = new Intent("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249564_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio249564/radio_playlist_888861_605259_249564";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio249564_PlaylistManager.setLastPlaylist(builder.build());

        expandService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249564_track_files);
        expandService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249564_track_titles);
        expandService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249564_track_descriptions);
        expandService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249564_track_types);

        expandService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249564_playlist.json");
        expandService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandService);
        showRefreshItem();
    }

    /**
     * Attaches or updates the list adapter, scrolls back to the saved listIndex, then runs any
     * pending autoplay once a playlist and service exist.
     */
    private void setupList()
    {
        SharedPreferences prefs;
        int listIndex;
        AudioListAdapter adapter;
        boolean setService;

        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so the list keeps its
        // state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249564));
        }
        else
        {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and holds the list position written by
        // savePosition.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both a playlist and a service the autoplay flags stay set, and
        // onServiceConnected handles them instead.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                setService = playlist.isSameAs(audioService.getPlaylist());

                // Play is forced while the service is idle or still preparing, or is paused on
                // another playlist. An active playback of this playlist is not restarted.
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !setService))
                {
                    playTrack(autoPlayTrack);
                }

                // The intent's track is consumed whether or not it was played, so it does not
                // restart on a later call.
                autoPlayTrack = -1;
            }
            else
            {
                // No intent track and no pending autoplay: there is nothing more to do.
                if (!autoPlayPending)
                {
                    return;
                }

                setService = playlist.isSameAs(audioService.getPlaylist());

                // Same guard as for the intent track: track 0 starts only if the service is
                // stopped, preparing, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !setService))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE is returned, else the playlist's own order, else the service's,
     * else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode()
    {
        // A stored name that is not a PlayOrder constant makes valueOf throw.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayOrder ret = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;

        if (ret == null)
        {
            if (playlist != null)
            {
                return playlist.playOrder;
            }

            if (audioService != null)
            {
                return audioService.getPlayOrder();
            }

            ret = Playlist.PlayOrder.SEQUENTIAL;
        }

        return ret;
    }

    /**
     * Saves the list position as the first fully visible row (0 when none is), plus the playlist's
     * playback state and current index.
     */
    private void savePosition()
    {
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is equivalent to the shown one; this
     * guards most display updates and transport actions.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs a separate grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE counts as
     * absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or, before the menu
     * exists, sets progressStartPending so onCreateOptionsMenu does it.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the progress view if there is one and always drops a deferred start.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Updates title, time and buttons from the service, only when it plays this playlist. The
     * title is written only when the title view was cleared, and the progress loop is started if
     * the service is playing.
     */
    private void refreshNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                // -1 from getPosition is shown as 0:00.
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever playlist was last handed to setLastPlaylist, so it is set before
     * the service starts.
     */
    private void savePlaylist()
    {
        Intent saveService = new Intent("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.action.SAVE", null, this,
                Radio249564_PlaylistManager.class);

        saveService.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249564_playlist.json");

        Radio249564_PlaylistManager.setLastPlaylist(playlist);

        startService(saveService);
    }

    /**
     * Row tap: negative positions are ignored, anything else plays that row.
     */
    @Override
    public void onItemClick(int trackNum)
    {
        if (trackNum < 0)
        {
            return;
        }

        playTrack(trackNum);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position for
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosition)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(itemPosition))
        {
            item = playlist.getItem(itemPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony device, the same rule startSetRingtone
            // enforces.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes back from the write settings screen; if writing is now allowed and a
     * request is pending, the storage step follows, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingTrack != -1)
                    {
                        requestSoundPermission(pendingType, pendingTrack);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        Intent i;
        Playlist.PlayOrder playOrder;
        Playlist.RepeatMode repeatMode;

        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            // Play sends the local playlist's current index, or 0 without a playlist.
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);

                    startService(i);

                    eventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // With the service on this playlist, previous goes through the service; otherwise only
            // the local current index moves and the list is redrawn, without starting playback.
            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            // Next works like previous, advancing with reason MANUAL when the service plays
            // another playlist.
            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                // Here we toggle the state.
                playOrder = getPlaylistMode();

                // Toggle: SEQUENTIAL turns shuffle on and any other order turns it off.
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat:
            {
                // Here we toggle the state.
                repeatMode = (playlist != null) ? playlist.repeatMode : getRepeatModeOff();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }

                break;
            }
        }
    }

    /**
     * Handles the context menu entries; the item id is the row position, with -1 passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        String title;
        AudioItem mItem;
        Intent i;
        Intent playIntent;
        Intent loadIntent;
        PendingIntent autoPlayIntent;
        int itemPosition;
        int autoDownloadJobId;
        boolean changed;
        RecyclerView.Adapter adapter;

        if ((itemPosition = item.getItemId()) == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Track info
            case 6:
                // Remembers the item and shows the progress dialog 3; its onPrepareDialog starts
                // the actual lookup.
                if (playlist != null &&
                        (mItem = playlist.getItem(itemPosition)) != null)
                {
                    mItem.type.isLive();

                    pendingItem = mItem;

                    showDialog(3);
                }
                return true;

            // Ringtone
            case 1:
                // Each sound type first needs permission to write system settings, then storage
                // permission; the type number is carried through both steps.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, itemPosition);
                    }
                    else
                    {
                        requestWriteSettings(1, itemPosition);
                    }
                }
                return true;

            // Notification sound
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, itemPosition);
                    }
                    else
                    {
                        requestWriteSettings(2, itemPosition);
                    }
                }
                return true;

            // Alarm sound
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, itemPosition);
                    }
                    else
                    {
                        requestWriteSettings(3, itemPosition);
                    }
                }
                return true;

            // Share
            case 4:
                // Shares the item description as plain text through the system chooser.
                if (shareEnabled)
                {
                    i = null;

                    if (playlist != null)
                    {
                        mItem = playlist.getItem(itemPosition);
                        if (mItem != null)
                        {
                            title = describeItem(mItem);

                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                return true;

            // Download and play when done.
            case 11:
                // Download then play: the cache service gets a PendingIntent that later starts
                // AudioService on this track, carrying the playlist id, manager prefix, title and
                // a PendingIntent that reloads the playlist file.
                if (playlist != null)
                {
                    mItem = playlist.getItem(itemPosition);
                    if (mItem != null && mItem.isDownloadable() && !mItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one.
                        autoDownloadJobId = IdGenerator.next();

                        Playlist pl = playlist;
                        String title2 = mItem.title;

                        playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                        {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249564_PlaylistManager.getActionPrefix());
                        if (title2 != null && !title2.isEmpty())
                        {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title2);
                        }
                        loadIntent = Radio249564_PlaylistManager.createLoadIntent(this, "Radio249564_playlist.json");
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        autoPlayIntent = PendingIntent.getService(this, autoDownloadJobId, playIntent, 0);

                        if (autoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise the
                        // same download is requested through a service intent with autoplay
                        // extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(mItem.url, false, true, autoPlayIntent);
                        }
                        else
                        {
                            i = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", mItem.url);
                            i.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                            i.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(i);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download
            case 12:
                // Plain download, only for downloadable, non-live items, without autoplay.
                if (playlist != null)
                {
                    mItem = playlist.getItem(itemPosition);

                    if (mItem != null && mItem.isDownloadable() && !mItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(mItem.url);
                        }
                        else
                        {
                            i = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", mItem.url);
                            i.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);

                            startService(i);
                        }
                    }
                }
                return true;

            // Cancel download
            case 13:
                // Cancel needs the bound cache service; no intent fallback exists here.
                if (playlist != null && audioCacheService != null && (mItem = playlist.getItem(itemPosition)) != null)
                {
                    audioCacheService.cancelDownload(mItem.url);
                }
                return true;

            // Play track
            case 14:
            case 15:
                playTrack(itemPosition);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause track
            case 16:
                // Pause and stop act only when the service plays this playlist and the position is
                // valid; they target the service's current track, not the row.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;

            // Stop track
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;

            // Restart track
            case 18:
                // Restart: if the service plays this playlist it restarts and the row's stored
                // progress resets to 0; otherwise only the stored progress is reset. The list is
                // redrawn when something changed.
                if (audioService != null && playlist != null)
                {
                    changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.restart();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUrl(itemPosition), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getItemUrl(itemPosition), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete download
            case 19:
                // Deletes the cached file, directly or through a service intent when the cache
                // service is not bound.
                if (playlist != null && (mItem = playlist.getItem(itemPosition)) != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCached(mItem.url);
                    }
                    else
                    {
                        i = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", mItem.url);

                        startService(i);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: controls from the ViewStub, button listeners, list and layout
        // manager, restored dialog and menu state, then the playlist, by loading, expanding or
        // building from resources.
        super.onCreate(savedInstanceState);

        Intent i;
        Display display;
        boolean restoringTrackInfo;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249564_activity_title);

        // Inflate the play/pause/stop controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub takes the radio controls layout; View.NO_ID keeps the inflated root's own id,
        // and a failed inflate hides the stub.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list needs its layout manager before setupList restores the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppTitles.getDefaultId(this);
        }

        if (savedInstanceState != null)
        {
            // A saved GettingTrackInfo item also counts as restoring track info, which changes the
            // maximum age passed to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put back into the title at once, before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        i = getIntent();

        if (i != null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the resource arrays decide whether the playlist
        // must be expanded; if not, it is built directly from them.
        if (!Radio249564_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249564_track_types,
                    R.array.Radio249564_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is one day (86400000 ms), or 0 while the track info dialog is
                // being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist straight from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built from the same path and arrays that refreshPlaylist sends to the manager,
                // with the saved play order and repeat off.
                builder.path = "Radio249564/radio_playlist_888861_605259_249564";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249564_track_files,
                        R.array.Radio249564_track_titles,
                        R.array.Radio249564_track_descriptions,
                        R.array.Radio249564_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                setupList();
            }
        }
        else
        {
            // We may be expanding or loading.
            if (savedInstanceState == null)
            {
                // A fresh start during a load still works out whether the playlist is expandable;
                // after recreation the saved flags already hold these values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249564_track_types,
                        R.array.Radio249564_track_files);
            }

            // An expansion in progress shows the refresh progress, now or when the menu appears.
            if (Radio249564_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // This activity manages playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are attached to the content layout here and again in onDelayedAdLoad.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read through the WindowManager display; a null display leaves
        // lastRotation at -1.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog ret;

        switch (id)
        {
            // Track info
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Getting track info
            case 3:
                ret = new ProgressDialog(this);
                ret.setMessage(getString(R.string.getting_track_info));
                ret.setIndeterminate(true);
                ret.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the task and drops the pending
                        // item, and removeDialog makes the next lookup create a fresh dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return ret;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh, and shows deferred refresh
     * progress once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is offered only for expandable playlists; otherwise the item and its reference
        // are dropped so showRefreshItem falls back to deferring.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i;
        String mesg;
        String title;
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The list position is saved before the refresh replaces the playlist.
            case R.id.refresh:
            {
                savePosition();

                refreshPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // Share prefers the service's now playing text (ignored when it equals no_track) plus
            // the current item's url when shareable; otherwise the playlist's current item is
            // described, and with nothing at all, the app title is used.
            case R.id.share:
            {
                mesg = "";

                if (audioService != null && audioService.hasTrack())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        mesg = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isShareable())
                    {
                        if (mesg.length() > 0)
                        {
                            mesg += " ";
                        }

                        mesg += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    mesg = describeItem(playlist.getCurrentItem());
                }

                if (mesg.length() == 0)
                {
                    mesg = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, mesg);

                startActivity(i);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so their result comes from the superclass.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Dialog 2 fills each section and hides any empty one. Dialog 3 starts the lookup for
     * pendingItem, or closes itself and says it failed when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 fields are filled and sections hidden here; for dialog 3 the right lookup
        // starts for pendingItem.
        super.onPrepareDialog(id, dialog);

        TextView tempTextView;
        View tempView;
        String text;

        if (id == 2)
        {
            // Each section (heading, divider, text) is shown with its text when the field is
            // non-empty and hidden otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                tempTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tempTextView != null)
                {
                    text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    tempTextView.setText(text);
                }

                tempView = trackInfoView.findViewById(R.id.artist_heading);
                View bView = trackInfoView.findViewById(R.id.artist_line);
                tempTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.VISIBLE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.VISIBLE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setText(trackInfoArtist);
                        tempTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.GONE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.GONE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setVisibility(View.GONE);
                    }
                }

                tempView = trackInfoView.findViewById(R.id.album_heading);
                bView = trackInfoView.findViewById(R.id.album_line);
                tempTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.VISIBLE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.VISIBLE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setText(trackInfoAlbum);
                        tempTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.GONE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.GONE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setVisibility(View.GONE);
                    }
                }

                tempView = trackInfoView.findViewById(R.id.year_heading);
                bView = trackInfoView.findViewById(R.id.year_line);
                tempTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.VISIBLE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.VISIBLE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setText(trackInfoYear);
                        tempTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.GONE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.GONE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setVisibility(View.GONE);
                    }
                }

                tempView = trackInfoView.findViewById(R.id.shoutcast_heading);
                bView = trackInfoView.findViewById(R.id.shoutcast_line);
                tempTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.VISIBLE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.VISIBLE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setText(trackInfoShoutcast);
                        tempTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.GONE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.GONE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setVisibility(View.GONE);
                    }
                }

                tempView = trackInfoView.findViewById(R.id.description_heading);
                bView = trackInfoView.findViewById(R.id.description_line);
                tempTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    final ScrollView scrollView;

                    if (tempView != null)
                    {
                        tempView.setVisibility(View.VISIBLE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.VISIBLE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setText(trackInfoDescription);
                        tempTextView.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be applied.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (tempView != null)
                    {
                        tempView.setVisibility(View.GONE);
                    }
                    if (bView != null)
                    {
                        bView.setVisibility(View.GONE);
                    }
                    if (tempTextView != null)
                    {
                        tempTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live items query the stream's status page; assets are read through a file
            // descriptor; any other item goes to RemoteInfoTask with its url.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLive())
                {
                    // Live stream: the url points to the server's status page.
                    if (isNewHtml(item.url))
                    {
                        // A live url equal to lastBadHtml skips the network request and shows the
                        // dialog with empty stream info.
                        pendingItem = item;
                        StreamInfoTask sit = new StreamInfoTask(new Radio249564StreamInfoCallback(this, item));
                        trackInfoTask = sit;
                        sit.execute(new String[]{item.url});
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener sl = new Radio249564TrackInfoCallback(this, item);

                // Asset paths get the playlist folder in front when it is set, e.g. folder "radio"
                // and url "a.mp3" open "radio/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask rit = new AssetInfoTask(sl);
                    trackInfoTask = rit;

                    try
                    {
                        String url = item.url;
                        String folder = (playlist != null) ? playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                        {
                            url = folder + "/" + url;
                        }

                        rit.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        return;
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Radio249564TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask rit = new RemoteInfoTask(sl);
                trackInfoTask = rit;
                rit.execute(new String[]{item.url});
                return;
            }

            // No pending item to look up, for example after a cancel, so the error callback is
            // posted.
            if (uiHandler != null)
            {
                uiHandler.post(new Radio249564TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSoundPermission; a grant sets that sound for
     * pendingTrack, and the pending request is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Expandable playlists only: if the manager finished expanding, the expand runs again; if the
     * file was saved, it is reloaded with a one day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (!playlistExpandable)
        {
            return;
        }

        AdManager.resume();

        PlaylistStatus status = Radio249564_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED)
        {
            refreshPlaylist();
            return;
        }

        if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated for a configuration change before the superclass
     * returns its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu state read back in onCreate; the scroll offset is read from
     * the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sview = trackInfoView.findViewById(R.id.scrollview);
            if (sview != null)
            {
                trackInfoScrollY = sview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player and cache services, registers the three local
     * receivers, and shows the current playback state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        Intent intent;
        IntentFilter filter;

        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from being started while the first has not connected
        // yet.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Receivers are created only when null; onStop unregisters them and nulls the fields, so
        // each start registers exactly one of each.
        if (audioReceiver == null)
        {
            filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the player connects this does nothing; onServiceConnected repeats it.
        refreshNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio249564_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views looked up lazily are forgotten so they are searched again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A background of -1 leaves the controls bar unchanged; the active colour is passed on, where
     * -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int active)
    {
        LinearLayout musicLayout;

        if (bg != -1)
        {
            toolbarColor = bg;
            musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(active);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded playlist replaces the local one and
     * is handed to the list and the service, a missing file triggers an expand, and an expand
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean setService;
            Playlist.RepeatMode repeatMode;
            Playlist.PlayOrder playOrder;
            Playlist load;
            String action = intent.getAction();

            if ("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service takes the new playlist if
                // it had none or was playing the old local one.
                setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Every loaded playlist gets repeat off and the saved play order, overriding what
                // the file held.
                repeatMode = getRepeatModeOff();
                playOrder = getPlaylistMode();

                load = Radio249564_PlaylistManager.getLastPlaylist();

                if (load != null)
                {
                    playlist = load;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    setupPlaylist(playlist);
                    setupList();
                    // A successful load is written back at once through the manager.
                    savePlaylist();

                    if (setService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist file could be loaded, so it is rebuilt from the resource
                // arrays.
                refreshPlaylist();
            }
            else if ("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getRepeatModeOff();
                playOrder = getPlaylistMode();

                load = Radio249564_PlaylistManager.getLastPlaylist();

                if (load != null)
                {
                    playlist = load;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    setupPlaylist(playlist);
                    setupList();

                    if (setService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is finished, with or without a new playlist, so the progress stops.
                hideRefreshItem();
            }
            else if ("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved successfully.
            }
            else if ("com.QuariRio.RadioPlayer.Radio249564.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING has a visible effect.
                String statusString = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receives local broadcasts from the player.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates title, time, buttons, blink and list rows from player broadcasts, ignoring all
         * of them unless the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title with progress reset and pause visible; Stopped
                // resets progress, shows play and blanks the title unless it is no_track; Playing
                // refreshes from the service; Paused shows play and starts blinking the time.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshNowPlaying();
                        updatePlayControls(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;

                // The position extra defaults to 0 and is shown on the seek bar, when present, and
                // as text.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String mesg;

                mesg = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while stopped is
                // replaced by an empty title, unless the title is already no_track.
                if (mesg == null || mesg.length() == 0)
                {
                    mesg = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    mesg = "";
                }

                setTrackTitle(mesg);
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the track title.
                String error = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; it must be set before execute.
         */
        Radio249564 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            AudioItem current;
            boolean isCurrent;
            boolean isSame;
            boolean changed = false;
            // Both fields can change on the UI thread while this runs, so each is read once.
            Playlist pl = host.playlist;
            // The service playlist decides whether any item can be the current one; against
            // another playlist, AudioItem.empty() matches no item.
            AudioService svc = host.audioService;

            if (pl != null && host.audioCacheService != null)
            {
                String tUrl;
                CacheItem.CacheState tState;
                CacheItem tItem;

                // Storage and network are checked once per run, not per item.
                boolean canCache = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isConnected();

                if (svc != null)
                {
                    isCurrent = pl.isSameAs(svc.getPlaylist());

                    current = isCurrent ? svc.getCurrentItem() : AudioItem.empty();

                    int count = pl.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = pl.getItem(i);
                        if (item != null)
                        {
                            tUrl = item.url;
                            isSame = item.isSameAs(current);

                            // Downloaded items: a saved item whose file is gone loses its saved
                            // mark; a downloaded one becomes saved if its file exists and falls
                            // back to NONE if not.
                            if (host.audioCacheService.isDownloaded(tUrl))
                            {
                                tItem = host.audioCacheService.getCacheItem(tUrl);

                                if (tItem.saved)
                                {
                                    // A saved item needs its file to exist.
                                    boolean isSaved =
                                            canCache &&
                                                    host.audioCacheService != null &&
                                                    tItem.path != null &&
                                                    tItem.path.length() > 0 &&
                                                    new File(host.audioCacheService.getCachePath(tItem.path)).exists();

                                    if (!isSaved)
                                    {
                                        host.audioCacheService.setSaved(tUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (tItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isSaved =
                                            canCache &&
                                                    host.audioCacheService != null &&
                                                    tItem.path != null &&
                                                    tItem.path.length() > 0 &&
                                                    new File(host.audioCacheService.getCachePath(tItem.path)).exists();

                                    if (isSaved)
                                    {
                                        host.audioCacheService.setSaved(tUrl, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(tUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Start queued downloads, stop items no longer played.
                                tState = tItem.state;

                                // Queued downloads start only with a network connection and for
                                // downloadable, non-live items; a PLAYING or STREAMING mark on any
                                // item other than the current one becomes STOPPED.
                                if (canDownload && tState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        host.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if (tState == CacheItem.CacheState.PLAYING || tState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrent || !isSame)
                                    {
                                        host.audioCacheService.setStatus(tUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's state supersedes the cache state.
                            if (isCurrent && isSame)
                            {
                                // The current item is marked STREAMING or PLAYING while playing,
                                // PAUSED while paused, and is left untouched otherwise.
                                if (svc.isPlaying())
                                {
                                    tState = svc.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (svc.isPaused())
                                {
                                    tState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                host.audioCacheService.setStatus(tUrl, tState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the saved and downloaded marks are reconciled,
                    // since no item can be current.
                    int count = pl.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = pl.getItem(i);

                        if (item != null)
                        {
                            tUrl = item.url;

                            if (host.audioCacheService.isDownloaded(tUrl))
                            {
                                tItem = host.audioCacheService.getCacheItem(tUrl);

                                if (tItem.saved)
                                {
                                    // A saved item needs its file to exist.
                                    boolean isSaved =
                                            canCache &&
                                                    host.audioCacheService != null &&
                                                    tItem.path != null &&
                                                    tItem.path.length() > 0 &&
                                                    new File(host.audioCacheService.getCachePath(tItem.path)).exists();

                                    // A saved item with its file present needs no change and does
                                    // not count as changed.
                                    if (isSaved)
                                    {
                                        continue;
                                    }
                                    else
                                    {
                                        host.audioCacheService.setSaved(tUrl, false);
                                    }
                                }
                                else if (tItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded but not saved: mark as saved if the file exists.
                                    boolean isSaved =
                                            canCache &&
                                                    host.audioCacheService != null &&
                                                    tItem.path != null &&
                                                    tItem.path.length() > 0 &&
                                                    new File(host.audioCacheService.getCachePath(tItem.path)).exists();

                                    if (isSaved)
                                    {
                                        host.audioCacheService.setSaved(tUrl, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(tUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null)
            {
                AudioCacheService service = host.audioCacheService;
            }

            // Whether any cache state was changed, used to decide on a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the run finished uncancelled, changed something, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;

            if (!isCancelled() && changed && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
