/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and plays it
 * through a bound AudioService while an AudioCacheService tracks cached files. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded, expanded and saved
 * by a PlaylistManager service whose results come back as local broadcasts. onStart binds both
 * services and registers three receivers; onStop may save the playlist, then cancels the cache
 * sync task, unbinds and unregisters them. The shared playlist field is handed to the service
 * whenever it changes, and service broadcasts update the title, time label, buttons and rows only
 * while the service plays this activity's playlist. Context and options menus add track info
 * dialogs filled by background tasks, sharing, repeat and shuffle modes, cache downloads, and
 * setting ringtones once write-settings and storage permissions are granted.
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
 * Audio list and player activity
 */
public class Radio249568 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * A reference to the activity helper
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * The toolbar color
     */
    private int toolbarColor;
    /**
     * The status text to use
     */
    private String statusText;
    /**
     * Audio service reference
     */
    private AudioService audioService;
    /**
     * A BroadcastReceiver to handle audio service events
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * An object to keep track of whether we are bound to the AudioCacheService
     */
    private boolean cacheServiceBound;
    /**
     * Whether a bind to the AudioCacheService has been requested and not yet unbound
     */
    private boolean cacheServiceBinding;
    /**
     * A reference to our AudioCacheService
     */
    private AudioCacheService audioCacheService;
    /**
     * A BroadcastReceiver to handle SetRingtoneService events
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A BroadcastReceiver to handle PlaylistManager events
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Our localBroadcastManager to enable Audio Service events
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache sync task, if any
     */
    private RadioCacheSyncTask cacheTask;
    /**
     * The view for the track info dialog
     */
    private View trackInfoView;
    /**
     * Track info dialog data
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, stream metadata and description texts of the track info
     * dialog; fillTrackInfo sets them, onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation so a reopened dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog is up; it is saved under the
     * GettingTrackInfo key so onCreate knows a fetch was in progress, and showTrackInfo or a
     * failure clears it.
     */
    AudioItem pendingTrack;
    /**
     * The background task fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL compared by isNewBadHtml: when a live track's URL equals it, onPrepareDialog
     * skips the stream info fetch and shows empty stream info. It is volatile so a write made on
     * another thread is seen by the main thread, and it survives recreation under its own bundle
     * key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track types and files resources describe a playlist the PlaylistManager can
     * expand; it decides whether onCreate loads from storage or builds from resources, whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether we should automatically start the playlist when we next get bound to the service
     */
    private boolean autoStartPending;
    /**
     * An indicator of whether or not we are in the middle of a configuration change.
     */
    private boolean configRetained;
    /**
     * The list view
     */
    protected RecyclerView recyclerView;
    /**
     * The list view layout manager
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A reference to the refresh action menu item
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether we need to start the progress/refresh animation, for the first time
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * restored from the bundle, and when false onCreateOptionsMenu removes the item and clears
     * refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * Whether we are currently showing the track info dialog
     */
    boolean showingTrackInfo;
    /**
     * The playlist tracks
     */
    private Playlist playlist;
    /**
     * Cleared when the AudioCacheService gets disconnected
     */
    private ServiceHolder cacheConnectionHelper;
    /**
     * Views used in updating the UI
     */
    private SeekBar seekBar;
    /**
     * Views looked up lazily on first use and then cached; seekBar and trackTitleView are cleared
     * in onStop, and trackTitleView also in playTrack, so the next use finds them again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index of the default app title, used in the share text
     */
    int defaultTextIndex = -1;
    /**
     * Current pending permission request type, if any
     */
    private int pendingPermissionType = -1;
    /**
     * Current pending track index, if any
     */
    private int pendingTrackIndex = -1;
    /**
     * The player type from the preferences
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toast to use when showing Toasts
     */
    private Toast toast = null;
    /**
     * The button control color
     */
    private int controlColor = 0xdfffffff;
    /**
     * A tint derived from controlColor by applyToolbarTheme; it starts equal to controlColor.
     */
    private int controlColorAlt = 0xdfffffff;
    /**
     * Whether we are bound to the AudioService
     */
    private boolean serviceBound = false;
    /**
     * Whether we are in the middle of binding to the AudioService
     */
    private boolean serviceBinding = false;
    /**
     * Whether we can currently set the ringtone
     */
    private boolean canSetRingtone = false;
    /**
     * Whether we can currently set the notification sound
     */
    private boolean canSetNotificationSound = false;
    /**
     * Whether we can currently set the alarm sound
     */
    private boolean canSetAlarmSound = false;
    /**
     * Whether we can currently share the current item
     */
    private boolean canShare = true;
    /**
     * Whether we can currently show the share action button
     */
    private boolean canShowShareAction = true;
    /**
     * Whether the blinker shows the time view on its next toggle
     */
    private boolean blinkVisible = false;
    /**
     * The handler to use to post messages to the UI thread
     */
    private final Handler handler = new Handler();
    /**
     * The last screen rotation used
     */
    private int lastRotation = -1;
    /**
     * Track number to start when we next get bound to the service
     */
    private int autoPlayTrack = -1;

    /**
     * Implementation of ServiceConnection to get a reference to our bound AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind succeeds. It takes the service from the binder's
        // reference and refreshes the controls, then reconciles playlists: a non-empty service
        // playlist equal to ours replaces ours in the field and the adapter so both sides share
        // one object, an empty or missing one is replaced by ours, and a different one is left
        // alone. A pending track request then wins over a pending auto start, and both flags are
        // cleared so a later reconnect does not start playback again.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get a reference to the service
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the time text view if our playlist is paused
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // A pause reached before binding is shown here, since the receiver only starts
                // blinking when it gets a Paused state change.
                startBlinking();
            }

            // Update the playlist that the service is using, if it has changed from ours
            if ((playlist != null) && (audioService != null))
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                if ((otherPlaylist != null) && (otherPlaylist.size() != 0))
                {
                    if (playlist.isSameAs(otherPlaylist))
                    {
                        playlist = otherPlaylist; // use the other playlist, it's the same
                        // 3 is the value this class puts in every PLAYER_TYPE extra it sends to
                        // the service, and auto start is switched off whenever our playlist is
                        // handed over.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                else
                {
                    // Use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Start playing?
                if (autoPlayTrack >= 0)
                {
                    // A track asked for by the launching intent takes priority; the early return
                    // leaves the auto start branch unreached while still clearing its flag.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        // Called only when the service goes away unexpectedly, so audioService keeps its last
        // reference; onStop clears the bound flags itself when it unbinds, because unbinding does
        // not trigger this callback.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
    /**
     * Implementation of ServiceConnection to get a reference to our bound AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Opens the shared cache file, asks the service to load this activity's own cache data,
        // and starts a RadioCacheSyncTask that reconciles every playlist entry with the cache in
        // the background. The task is kept in cacheTask so onStop can cancel it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get a reference to the service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio249568_cache.dat");
            cacheTask = new RadioCacheSyncTask();
            cacheTask.owner = Radio249568.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only cacheConnectionHelper is cleared here; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheConnectionHelper = null;
        }
    };
    /**
     * Blinks the time view by toggling its visibility
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Each run flips the time view between visible and invisible; the first run hides it
        // because blinkVisible starts false. stopBlinking stops the controller and forces the view
        // visible again.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and the time label every second while playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms while the service reports playing, so the chain ends by
        // itself at the first tick after a pause or stop; callers start it with postDelayed. A
        // position of -1 is treated as no position: the label falls back to 0:00 while the seek
        // bar receives the -1.
        @Override
        public final void run()
        {
            // Check if we are bound to the service
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();

                    // Make sure not an invalid number in case it was called at a bad time
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    // Update the position and status (if not paused)
                    if (audioService.isPlaying())
                    {
                        // The next tick is posted on the seek bar's queue, and the return keeps
                        // the time-view-only branch below from running as well.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time label is updated, and while playing the next
                // tick is posted on the time view.
                int seekPos = audioService.getPosition();
                if (seekPos != -1)
                {
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Helper method to specify the share string instead of the exact same code
     * in multiple places.
     *
     * @param audioItem     The audio item to build the share text from
     * @return     The share text
     */
    private String buildShareText(AudioItem audioItem)
    {
        // Builds the text placed into the listening_to format: a title followed by its non-empty
        // album, artist and year in parentheses, then the item's URL when it is shareable; without
        // a title only the URL is used, and a null item yields empty text.
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean gotAlbum = ((album != null) && (album.length() > 0));
                boolean gotArtist = ((artist != null) && (artist.length() > 0));
                boolean gotYear = ((year != null) && (year.length() > 0));
                // Example: title Song, empty album, artist Band, year 1999 takes the artist branch
                // and gives Song (Band, 1999); with album Live all three give Song (Live, Band,
                // 1999); a year alone gives Song (1999).
                if (gotAlbum || gotArtist || gotYear)
                {
                    String details = title + " (";
                    if (gotAlbum)
                    {
                        details += album;
                        if (gotArtist)
                        {
                            details += ", " + artist;
                        }
                        if (gotYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (!gotArtist)
                    {
                        if (gotYear)
                        {
                            details += year;
                        }
                    }
                    else
                    {
                        details += artist;
                        if (gotYear)
                        {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Add the URL to the file
                text = audioItem.isShareable() ? ((title.length() > 0) ? title + " " : title) + audioItem.url : title;
            }
            else
            {
                String uri = audioItem.url;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = audioItem.url;
                }
            }
        }
        // getString substitutes the text into the listening_to resource, so empty text still
        // yields the resource text with an empty substitution.
        return getString(R.string.listening_to, text);
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission.
     *
     * @param type      The ringtone type to set if permission is granted
     * @param index     The track index to set as the ringtone for the specified ringtone type if permission is granted
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        // The request is stored first so the rationale dialog's listener and
        // onRequestPermissionsResult can find the track. The type number (1 ringtone, 2
        // notification, 3 alarm, as onContextItemSelected passes them) doubles as the permission
        // request code, which onRequestPermissionsResult maps back to a RingtoneManager type.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Show the permission explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system says a rationale is due, the request is explained first: OK asks
                // for the permission with the pending type as request code, while Cancel or a
                // dismissed dialog forgets the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249568.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Request permission
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            // Returns without clearing the pending fields, because onRequestPermissionsResult
            // still needs pendingTrackIndex; it clears both afterwards.
            return;
        }
        // The permission is already held, so the type number is mapped to its RingtoneManager
        // constant and the sound is set at once; any other number does nothing.
        switch (type)
        {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing here means a later onActivityResult cannot replay a request that already ran.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager to load the playlist from storage.
     *
     * @param maxAgeInMilliseconds the max age to use to qualify the storage copy as reusable
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        // The load is asynchronous: the PlaylistManager service answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver, where the latter leads to
        // expandPlaylist. The file name must match the one savePlaylist and expandPlaylist use.
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.action.LOAD", null, this,
                Radio249568_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249568_playlist.json");
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Display track information from a StreamInfo object and an AudioItem object.
     *
     * @param item      The AudioItem to show track info for.
     * @param si        The StreamInfo to show, or null
     */
    void showTrackInfo(final AudioItem item, final StreamInfo si)
    {
        // Clearing the pending fields first keeps the progress dialog's cancel listener from
        // cancelling a finished task and keeps the completed track out of the saved state.
        pendingTask = null;
        pendingTrack = null;

        // Show the results using the handler (so it runs on the main thread)
        if (handler != null)
        {
            // The dialog work is posted to the handler created with the activity on the main
            // thread, so results may come from any thread. Dialog 3 is the progress dialog and
            // dialog 2 the info dialog; the scroll offset resets so a new description starts at
            // the top.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // First, dismiss the progress dialog
                    removeDialog(3);
                    fillTrackInfo(item, si);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode for all playlist objects that are around, then saves it
     * to the preferences for future instances, and displays the toast if one is provided.
     *
     * @param comparator    the play order to set
     * @param toastText     the text to display in the toast, or null for none
     */
    private void setShuffleMode(Playlist.PlayOrder comparator, String toastText)
    {
        // Our playlist and the service's copy both get the order because they may be different
        // objects; the enum name stored under PLAYLIST_MODE is what getPlaylistMode reads back
        // first.
        if (playlist != null)
        {
            playlist.playOrder = comparator;
        }
        Playlist otherPlaylist;
        if (audioService != null)
        {
            otherPlaylist = audioService.getPlaylist();
        }
        else
        {
            otherPlaylist = null;
        }
        if (otherPlaylist != null)
        {
            otherPlaylist.playOrder = comparator;
        }

        // Save it as the default
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", comparator.name());
                editor.commit();
            }
        }

        // Show the toast message
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode for all playlist objects that are around, then saves it
     * to the preferences for future instances, and displays the toast if one is provided.
     *
     * @param repeatMode    The repeat mode to set
     * @param toastText     The text for the toast message, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service is told through setRepeatMode while our playlist field is set directly.
        // REPEAT_MODE is written to the preferences, yet PlaylistManagerReceiver gives every
        // loaded or expanded playlist repeat OFF.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Save it as the default
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast message
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Fills the track info dialog fields from an AudioItem and, if available, its stream info.
     *
     * @param item      The AudioItem to show track info for
     * @param si        The StreamInfo to show, or null
     */
    private void fillTrackInfo(AudioItem item, StreamInfo si)
    {
        // Stream metadata is used only when si is neither null nor the instance StreamInfo.empty()
        // returns, compared by reference. Then the title becomes the item title, a blank line and
        // the current song title, and the metadata text lists online status, current and unique
        // listeners, peak, maximum and bitrate, one per line.
        String shoutCastInfo;
        if ((si != null) && (si != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (si.getSongTitle().length() > 0)
                    ? (item.title + lineSeparator + lineSeparator + si.getSongTitle()) : item.title;
            shoutCastInfo = new StringBuilder()
                    .append(getString((si.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(si.currentListeners),
                            Integer.valueOf(si.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(si.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(si.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(si.bitrate)))
                    .toString();
        }
        else
        {
            // No stream metadata, so show what we currently have
            trackInfoTitle = item.title;
            shoutCastInfo = "";
        }
        trackInfoShoutcast = shoutCastInfo;
        // Artist, album and year are cleared for every track filled here, so onPrepareDialog hides
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a confirmation dialog with the given message.
     *
     * @param rationale     The rationale to explain to the user
     * @param positive      The button click handler
     * @param cancelled     The user canceled the dialog
     */
    private void showConfirmDialog(String rationale, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancelled)
    {
        // The same listener serves both buttons, so it must switch on the button id; the cancel
        // listener covers back presses and outside taps, which reach neither button.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancelled)
                .create()
                .show();
    }

    /**
     * Updates the play/pause button visibility
     *
     * @param playing       Whether to show the playing state
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is requested and the service plays our
        // playlist; otherwise play shows, so another playlist in the service leaves our controls
        // looking stopped.
        boolean isPlaying = false;
        if (playing && isPlayingPlaylist())
        {
            isPlaying = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether a cached file exists for the given cache file name
     *
     * @param fileName      The cache file name
     * @return              true if the file exists
     */
    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service is unbound or the name is null or empty; otherwise the
        // service maps the name to a full path that is checked on the file system.
        // RadioCacheSyncTask calls this from its background thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Determines if a stream URL is a new "bad html" response, meaning it doesn't
     * match the lastBadHtml member.
     *
     * @param streamUrl     The stream URL to check.
     * @return              True if it's different, false if it's the same.
     */
    private boolean isNewBadHtml(String streamUrl)
    {
        // A null URL counts as not new, so onPrepareDialog shows empty stream info for it without
        // starting a fetch.
        return (streamUrl != null) && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Requests the WRITE_SETTINGS permission.
     *
     * @param type          The ringtone type to set if the permission is received
     * @param index         The track index to set for the specified ringtone type when the permission is received
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        // OK opens the system screen where the user lets this package write settings; the result
        // returns through onActivityResult with request code 50, which then continues with the
        // storage permission step using the pending fields stored here.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                        Radio249568.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the AudioService, keeping the current track if the service
     * is playing the same list.
     *
     * @param newPlaylist   The newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Keeps the service on the right track when a freshly loaded list replaces ours. If the
        // service holds a list that no longer matches ours but isSameAs the new one, the position
        // is carried over; a service list that matches neither is left in place and nothing is
        // handed over. Whenever the service has a list, the new one takes its playback state
        // before being handed over; with no service list it is handed over as it is.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.init();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only if it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URL. Example: if it sits at index 5 there, index becomes 5;
                    // if neither lookup finds it, -1 fails isValidIndex and the new list keeps its
                    // own index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Makes it easier to show Toasts
     *
     * @param text      The text for the Toast
     */
    private void showToast(String text)
    {
        // One Toast is created on first use and reused with its text replaced; null or empty text
        // shows nothing.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the control color to the player controls
     *
     * @param textColor     The color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int textColor)
    {
        // -1 means no color was supplied: the toolbar theme's text color is used when the theme
        // attribute resolves, else controlColor keeps its previous value. Play, pause and stop
        // icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color, and
        // the title and time labels get the same color.
        if (textColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                controlColor = textColor;
            }
        }
        else
        {
            controlColor = textColor;
        }
        controlColorAlt = controlColor; // default to same color
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            // controlColorAlt becomes the theme's tint for controlColor when the attribute
            // resolves, and stays equal to controlColor otherwise.
            controlColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, id), controlColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the SetRingtoneService to set the selected audio file as the selected type of ringtone.
     * Handles the error message if required, and the case of missing external storage.
     *
     * @param index     The track index whose ringtone to set
     * @param type      The ringtone type to set it to
     */
    private void setRingtoneFromItem(int index, int type)
    {
        // Checks run in order and each failure shows its own long toast: external storage must be
        // mounted, a playlist must exist, the index must be valid, the item must not be a live
        // stream, and the ringtone type is refused on devices without telephony.
        // SetRingtoneService does the work and reports through broadcasts that SetRingtoneReceiver
        // receives.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        // Can't set ringtone to live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isCellularPhone also answers true when no TelephonyManager is available, so
                    // only a device reporting PHONE_TYPE_NONE is refused here.
                    if (!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up once and caches it; in a layout without the view this does nothing.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Selects the given track and asks the service to play it.
     *
     * @param item      the track number to play
     */
    private void playTrack(int item)
    {
        // Marks the track current in our playlist, then acts only if the adapter has an item at
        // that index and the service is connected. The service gets our playlist and a play intent
        // carrying the index; when not bound yet, the same intent is used to bind so
        // onServiceConnected refreshes the controls.
        if (playlist != null)
        {
            playlist.setCurrentIndex(item);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem listItem = (adapter != null) ? ((AudioItem)adapter.getItem(item)) : null;
        if ((listItem != null) && (audioService != null))
        {
            // Still valid, transfer it to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", item);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the new now-playing
            // text, since it only sets the title while this view is null.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Helper to set the status text area
     *
     * @param text      The status text
     */
    private void setTrackTitle(String text)
    {
        // The text goes into statusText even when the view is missing, so onSaveInstanceState can
        // keep it and the receivers can compare it with no_track.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns the Playlist.RepeatMode that we should use by default
     *
     * @return the RepeatMode to use
     */
    private static Playlist.RepeatMode RepeatMode_OFF()
    {
        // Used by PlaylistManagerReceiver for every loaded or expanded playlist.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Convenience method to get the ringtone type's name as a string
     *
     * @param type      The ringtone type (e.g. RingtoneManager.TYPE_RINGTONE)
     * @return          The ringtone type's name
     */
    private String getRingtoneTypeName(int type)
    {
        int resource;
        // Only the three RingtoneManager types setRingtoneFromItem can receive are accepted; any
        // other value throws IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * Returns the name to use for analytics event tags
     *
     * @return          The name to use for analytics events
     */
    private static String getAnalyticsEventName()
    {
        // Lowercasing Radio gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the resource files
     */
    private void expandPlaylist()
    {
        // The PlaylistManager rebuilds the playlist from the four resource arrays, taking path,
        // load mode, play order, repeat mode and id from the playlist built here, which must be
        // passed through setCurrentPlaylist before startService. The intent asks it to save the
        // result to the shared JSON file; PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING then
        // stops the spinner started below.
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249568_PlaylistManager.class);
        // Build the current playlist settings and hand them to the PlaylistManager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio249568/radio_playlist_888861_605259_249568";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio249568_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249568_track_files);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249568_track_titles);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249568_track_descriptions);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249568_track_types);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249568_playlist.json");
        // Tell it to save after expanding
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh indicator
        startRefreshSpinner();
    }

    /**
     * Refresh the playlist view and restore the last list position.
     */
    private void refreshPlaylistView()
    {
        // Creates the adapter on the first call and afterwards hands it the current playlist, then
        // scrolls to the listIndex savePlaybackState wrote, 0 when none. A pending start fires
        // only when the service is stopped, or paused on another playlist, so any playing track
        // and our own paused one are left alone. Example: autoPlayTrack 4 with the service paused
        // on our list only clears the request.
        if (recyclerView == null)
        {
            return; // nothing to do
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249568));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Now restore last list position
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the requested track, if any
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingOurs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurs))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoStartPending)
                {
                    return;
                }
                boolean playingOurs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurs))
                {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Gets a SharedPreferences object for the audio settings
     *
     * @return the SharedPreferences object
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file for the shuffle and repeat defaults, separate from the
        // getPreferences file that holds the list position and track state.
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the play order to use for the playlist
     *
     * @return the play order
     */
    private Playlist.PlayOrder getPlaylistMode()
    {
        // The stored value is the enum name written by setShuffleMode, and
        // Playlist.PlayOrder.valueOf needs an exact constant name.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayOrder playOrder = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
        // The stored order is used first, then the current playlist's, then the service's, and
        // SEQUENTIAL otherwise.
        if (playOrder == null)
        {
            if (playlist != null)
            {
                return playlist.playOrder;
            }
            if (audioService != null)
            {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Saves the list position and the playlist's playback state to the preferences
     */
    private void savePlaybackState()
    {
        // Uses the first fully visible row, and NO_POSITION, for example from an empty list, is
        // stored as 0; nothing is saved before the layout manager exists. Called from onPause and
        // before a refresh rebuilds the list.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the AudioService is using our playlist
     *
     * @return true if it is
     */
    private boolean isPlayingPlaylist()
    {
        // The gate for most UI updates: false while unbound, before a playlist exists, or while
        // the service plays a list that isSameAs does not equate with ours.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops blinking and shows the time view
     */
    private void stopBlinking()
    {
        // Does nothing until the time view has been looked up.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the app may write system settings. Always true before Android 6.0.
     *
     * @return              true if settings can be written, false if not
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks whether the device is a phone (or the telephony service isn't available)
     *
     * @return  true if it is, false if not
     */
    private boolean isCellularPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the refresh spinner that is displayed during a refresh/expand operation
     */
    private void startRefreshSpinner()
    {
        // When the menu is not built yet the request is remembered in startProgressWhenReady,
        // which onCreateOptionsMenu checks and onSaveInstanceState keeps; the spinner is the
        // refresh item's expanded action view.
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Resets the seek bar and the time label
     */
    private void resetProgress()
    {
        // The only place in this class that looks the seek bar up, so after a Stopped state the
        // progress updater also moves the seek bar.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stops the refresh spinner that is displayed during a refresh/expand operation
     */
    private void stopRefreshSpinner()
    {
        // Also drops a spinner requested before the menu existed.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the controls from the audio service's state, if it is playing our playlist.
     */
    private void updatePlaybackUi()
    {
        // Nothing changes unless the service plays our playlist. With a track, the title is
        // written only when the title view is not cached, the label shows the position or 0:00 for
        // -1, and the one-second progress chain starts while playing; without a track the label
        // resets. The buttons follow the playing state in both cases.
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                // Make sure not an invalid number in case it was called at a bad time
                setTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");

                // Update the position (if not paused)
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the current playlist, in case the items changed.
     */
    private void savePlaylist()
    {
        // The playlist object goes through the PlaylistManager's static setter and only the file
        // name travels in the intent; the manager answers with PLAYLIST_SAVED or an ERROR.
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.action.SAVE", null, this,
                Radio249568_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249568_playlist.json");
        // Tell PlaylistManager what the playlist is in this app
        Radio249568_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the time view
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Negative indices are ignored; any other row index is played.
     */
    @Override
    public final void onItemClick(int index)
    {
        // The user clicked a row in the list view. Start the selected item playing
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu on a list item is created
     *
     * @param menu          The context menu
     * @param position      The item's position
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The row position becomes every menu item's id and the group id picks the action, which
        // is how onContextItemSelected recovers both: 6 track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share. Each optional entry appears only while its flag is set,
        // and the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isCellularPhone())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the title for this activity, for analytics
     *
     * @return  the title to use
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249568_activity_title);
    }

    /**
     * Returns the activity type for analytics
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Returns whether this activity uses custom status bar and navigation bar colors
     *
     * @return              true to use custom colors specified in the activity, false to use standard colors
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the names of the parent classes.
     *
     * @return the names of the parent classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether we are a detail activity
     *
     * @return  true if we are, false if not
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whether this activity is reachable from its parent
     *
     * @return  true if it is, false if not
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Returns whether this activity supports the toolbar
     *
     * @return  true, since we do support the toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the result of the write settings request.
     *
     * @param requestCode   The request code for the result
     * @param resultCode    The result code for the result
     * @param data          The result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission opens the settings screen with.
        // The permission is re-checked instead of trusting the result code; when granted, the flow
        // continues with the storage permission for the pending track, otherwise the request is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View item)
    {
        if (item == null)
        {
            return;
        }

        switch (item.getId())
        {
            // Play hands our playlist to the service and resumes at the playlist's current index,
            // or at 0 without a playlist.
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // Pause and stop go straight to the service and do nothing while it is unbound.
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays our list, it moves to the previous track; otherwise only our
            // playlist's current index moves and the rows are redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                }
                break;

            // Same split as previous: the service advances when it plays our list, otherwise
            // advance with MANUAL moves our playlist's current index and the rows are redrawn.
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                }
                break;

            case R.id.indicator_shuffle:
            {
                // getPlaylistMode reads the stored default first, so the toggle flips whatever was
                // last saved.
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode
                // from our playlist, or OFF without one.
                Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode)
                {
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
                break;
            }
        }
    }

    /**
     * A context menu item has been selected
     *
     * @param item      the selected item
     * @return          true if it was processed, false if not
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set by onCreateContextMenu; -1 is left to the base
        // class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Storing pendingTrack before showDialog(3) matters: onPrepareDialog reads it to choose
        // and start the info task, whose callback leads to showTrackInfo.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set a sound: with write-settings access the storage permission step
        // follows at once, otherwise the user is sent to the system settings first. The same
        // numbers 1 to 3 later serve as permission request codes.
        switch (groupId)
        {
            case 1:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;

            case 2:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;

            case 3:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;

            case 4:
                // Share
                if (canShare)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTextIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // IdGenerator.next() gives each PendingIntent its own request code, since
                        // PendingIntents whose intents compare equal and share a request code are
                        // treated as the same one.
                        int uniqueId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249568_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio249568_PlaylistManager.createLoadIntent(this, "Radio249568_playlist.json");
                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, uniqueId, playIntent, 0);
                        // A null PendingIntent ends with a toast and no download.
                        if (pending == null)
                        {
                            // Tell user the playback could not start
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false, true, pending);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;

            // Both ids play the selected track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause selected track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 17:
                // Stop selected track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 18:
                // Return to start of the track
                if ((audioService != null) && (playlist != null))
                {
                    boolean found = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUrl(trackIndex), 0);
                        }
                        found = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getItemUrl(trackIndex), 0);
                        found = true;
                    }
                    if (found)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                // Delete the cached copy
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                // Unknown groups above 4 go to the base class; every other item not handled above,
                // including sound or share entries whose flag is off, is consumed.
                if (groupId > 4)
                {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * Sets up the controls, the list and the playlist
     *
     * @param bundle        A Bundle object (or null) to provide field values
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        // Controls are inflated and wired before the playlist is set up, since
        // refreshPlaylistView, setTrackTitle and applyToolbarTheme look those views up.
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio249568_activity_title);

        // Custom inflation of music_controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(-1), the value of View.NO_ID, lets the inflated root keep the id given
            // in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the on click listeners
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the list view's own size, so RecyclerView can skip laying out
        // the whole view when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallbacks use it to pick the app title.
        if (defaultTextIndex == -1)
        {
            defaultTextIndex = AppTitles.getDefaultId(this);
        }

        // Retrieve the state
        boolean gettingTrackInfo;
        // Restores what onSaveInstanceState wrote, so the keys must match exactly. A saved
        // pendingTrack counts as a track info fetch in progress even when the info dialog was not
        // showing.
        if (bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore previous state of whether the progress spinner should start
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            // Restore previous state of whether the refresh action was included in the menu or not
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            // Set whether the playlist can get expanded
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Set whether an auto play has been requested
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack asks for a track to start; it is consumed by onServiceConnected or
            // refreshPlaylistView, whichever first has both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // Get the playlist for this activity
        if (!Radio249568_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the PlaylistManager is idle, an expandable playlist is loaded from storage,
            // normally accepting a copy up to 86,400,000 ms (24 hours) old; a fixed playlist is
            // built at once from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249568_track_types,
                    R.array.Radio249568_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the playlist from storage; a restored dialog uses whatever is on disk
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the resource files
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio249568/radio_playlist_888861_605259_249568";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249568_track_files,
                        R.array.Radio249568_track_titles,
                        R.array.Radio249568_track_descriptions,
                        R.array.Radio249568_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Wait for the PlaylistManager's results
            if (bundle == null)
            {
                // When the manager is busy, a fresh start recomputes expandability while a
                // restored one keeps the bundle's values, and the pending broadcast will supply
                // the playlist; only an expansion in progress restarts the spinner.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249568_track_types,
                        R.array.Radio249568_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio249568_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the content ad
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the initial orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Color the controls
        applyToolbarTheme(-1);
    }

    /**
     * Creates dialogs for use with showDialog()
     * @param id        The id of the dialog to create
     * @return          The dialog, or null
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the info dialog and 3 the progress dialog; the framework creates each once and
        // calls onPrepareDialog before every show, so the content is filled there, using the view
        // kept in trackInfoView.
        switch (id)
        {
            case 2:
            {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int which)
                    {
                        // OK or cancel clears showingTrackInfo, so the flag saved in
                        // onSaveInstanceState reflects a closed dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                // Progress dialog while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        // With a running task, cancelling stops it and removes the dialog so the
                        // next show creates a fresh one; with no task, cancel only closes it.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Creates the options menu.
     *
     * @param  menu     the options menu.
     * @return          the result of the base class handling
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share action button if we can show actions
        if (canShowShareAction)
        {
            // The share item is forced into the toolbar with its icon when canShowShareAction is
            // set, and removed from the menu otherwise.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh item, and start its spinner if requested
        if (needRefreshAction)
        {
            // The refresh item is kept for startRefreshSpinner and stopRefreshSpinner, and a
            // spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handler for when the delayed ad should be loaded
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cleanup any loose ends
     */
    @Override
    protected void onDestroy()
    {
        // Cancels an outstanding info task so nothing pending is left; the service reference is
        // dropped here, while unbinding already happened in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Respond to a selected option.
     *
     * @param item      the MenuItem that was selected by the user.
     * @return          true if the item was handled, false to use the default android system handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // Make sure the playback state is saved, in case we have to rebuild the list.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // Prefers the service's now-playing text, unless it equals the no_track text,
                // followed by a shareable item's URL after a space; without a service track the
                // playlist's current item goes through buildShareText, and empty text falls back
                // to the default app title.
                String text = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    // Add the track's URL
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item1.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTextIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle items change the mode but report unhandled, so the base class also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Saving the list position here lets refreshPlaylistView restore it later; configRetained
        // returns to false until onRetainCustomNonConfigurationInstance marks the next
        // configuration change.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Prepare to show a dialog: fills in the track info, or starts getting it
     *
     * @param id        the id of the dialog
     * @param dialog    the dialog that will be shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each of the artist, album, year, stream metadata and description
        // sections shows its heading, divider and text only when that text is non-empty, and the
        // title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() <= 0))
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                TextView currentView;
                View headingView, lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                currentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (currentView != null)
                    {
                        currentView.setText(trackInfoArtist);
                        currentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (currentView != null)
                    {
                        currentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                currentView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (currentView != null)
                    {
                        currentView.setText(trackInfoAlbum);
                        currentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (currentView != null)
                    {
                        currentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                currentView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (currentView != null)
                    {
                        currentView.setText(trackInfoYear);
                        currentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (currentView != null)
                    {
                        currentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                currentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (currentView != null)
                    {
                        currentView.setText(trackInfoShoutcast);
                        currentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (currentView != null)
                    {
                        currentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                currentView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (currentView != null)
                    {
                        currentView.setText(trackInfoDescription);
                        currentView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted because the text has just been set and the
                        // scroll view has not laid it out yet; trackInfoScrollY comes from the
                        // saved state, or is 0 for a new result.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (currentView != null)
                    {
                        currentView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // For the progress dialog the pending track decides how info is fetched: a live stream
            // gets a StreamInfoTask on its URL unless isNewBadHtml reports the URL as the last bad
            // one, in which case empty stream info is shown at once.
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                if (track.type.isLive())
                {
                    if (isNewBadHtml(track.url))
                    {
                        pendingTrack = track;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio249568StreamInfoCallback(this, track));
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {track.url});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                // Other tracks read their tags, assets through an AssetInfoTask and everything
                // else through a RemoteInfoTask on the URL, both reporting to a callback made for
                // this activity and track.
                pendingTrack = track;
                TrackInfoListener responseListener = new Radio249568TrackInfoCallback(this, track);
                if (track.isAsset())
                {
                    // Read the tags from the asset file
                    AssetInfoTask assetInfoTask = new AssetInfoTask(responseListener);
                    pendingTask = assetInfoTask;
                    try
                    {
                        // Example: folder audio and url a.mp3 open audio/a.mp3 from the assets; a
                        // null or empty folder opens a.mp3.
                        String assetFileName = track.url;
                        String audioFolder = playlist.folder;
                        String audioPath = ((audioFolder != null) && !"".equals(audioFolder))
                                ? audioFolder + "/" + assetFileName : assetFileName;
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(audioPath)});
                        return;
                    }
                    catch (IOException ioe)
                    {
                        // An asset that cannot be opened clears the pending state and posts a
                        // fallback runnable for this track.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;

                        // Use the handler to update the UI thread
                        if (handler != null)
                        {
                            handler.post(new Radio249568TrackInfoFallback(this, track));
                        }
                        return;
                    }
                }
                // Read the tags from the remote file
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(responseListener);
                pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {track.url});
                return;
            }
            // With no pending track, the progress dialog is removed on the next main-thread pass
            // instead of staying open, and a failure toast is shown.
            if (handler != null)
            {
                handler.post(new Radio249568TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the response from the permissions dialog
     *
     * @param requestCode       The request code used when requesting the permission
     * @param permissions       The permission(s) requested
     * @param grantResults      Whether the permission(s) were granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the type numbers setRingtoneWithPermission used; a grant sets
        // that sound for pendingTrackIndex, while a denial or an empty result from an interrupted
        // request does nothing. The pending state is cleared for every code, including those
        // passed to the base class.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending state
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return from the background with an expandable playlist, the manager's last status
        // decides: after an expansion the playlist is expanded again, after a save it is reloaded
        // with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio249568_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress.
     *
     * @return          the base class result
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only records the configuration change; onPause clears the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog data, the refresh state and the status text.
     *
     * @param bundle        the bundle, provided by the system, used to write the data
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // pendingTrack is written only when set, and onCreate treats its presence as a fetch in
        // progress. The scroll offset is read from the live view only while the info dialog shows.
        if (pendingTrack != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the AudioService and registers the broadcast receivers
     */
    @Override
    protected void onStart()
    {
        // The binding flags keep repeated starts from binding twice before a connection arrives,
        // and each receiver is registered once and unregistered in onStop. All three receivers use
        // the LocalBroadcastManager, so only broadcasts sent through it within this app arrive.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !serviceBinding)
        {
            // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to AudioService events
        if (audioServiceReceiver == null)
        {
            // These five actions are the ones AudioServiceReceiver checks.
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen to SetRingtoneService events
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen to PlaylistManager events
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update our controls with the latest data from the service, if it is bound
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters the receivers
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // changes since the last save reach storage.
        if (playlistExpandable && !Radio249568_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any running cache sync tasks
        if (cacheTask != null)
        {
            // The sync task reads this activity's fields on its background thread, so it is
            // stopped before the services it uses are unbound.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding)
        {
            // Unbinding happens while bound or binding. Clearing serviceBinding allows a fresh
            // bind on the next start.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        // Stop listening to service events
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to SetRingtoneService events
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening to PlaylistManager events
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the spinner is
        // stopped because the receiver that would end it is no longer registered.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh action spinner
        stopRefreshSpinner();
    }

    /**
     * Invoked when the current toolbar swatch is ready
     *
     * @param baseColor     The swatch base color
     * @param textColor     The swatch text color
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor)
    {
        // A baseColor of -1 means no swatch color, so the controls bar keeps its background; the
        // text color is still applied, where -1 makes applyToolbarTheme use the theme.
        if (baseColor != -1)
        {
            toolbarColor = baseColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set the screen layout
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both are received and left
     * without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                // Completed setting the ringtone successfully
                // Do nothing
            }
            else if ("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(intentAction))
            {
                // Error setting the ringtone
                // Do nothing
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded playlist replaces the field, gets
     * repeat OFF and the stored play order, is synced with the service and shown, and is handed to
     * the service when the service had no playlist or the previous one of ours. NOT_LOADED starts
     * an expansion, and expansion results or expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            boolean useOurs = false;
            if ("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // useOurs is decided before the field is replaced, so it compares the service's
                // playlist with the previous one.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
                {
                    useOurs = true;
                }
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio249568_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after a load writes the list back, with its reset repeat mode
                    // and current order, through the manager.
                    savePlaylist();
                    if (useOurs)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service gets the blinking time label, as it does on connect.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No stored copy could be loaded, so the playlist is rebuilt from resources, which
                // also starts the spinner.
                expandPlaylist();
                return;
            }
            if ("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
                {
                    useOurs = true;
                }
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio249568_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (useOurs)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
                return;
            }
            if ("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
                // Nothing to do
            }
            else if ("com.QuariRio.RadioPlayer.Radio249568.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusName = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf needs the status extra to hold a PlaylistStatus constant name; only
                    // an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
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

    /**
     * Handles AudioService events for our playlist
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Events are dropped unless the service plays our playlist, so another playlist never
         * moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(intentAction))
            {
                // State change
                String stateName = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name. Preparing shows the new title,
                // the pause button and a zero position; Stopped resets progress, shows play and
                // blanks the title unless it reads no_track; Playing refreshes from the service;
                // Paused shows play and blinks the time. Each state change also redraws the rows.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Seek position changed
                if (seekBar != null)
                {
                    // The position comes from the broadcast, 0 when missing, instead of being
                    // asked from the service.
                    int seekToPos = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekToPos);
                    setTimeText(TimeFormatter.format(seekToPos));
                }
                else
                {
                    int seekToPos = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekToPos));
                }
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // Now playing text updated
                String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the no_track text; while the service is stopped, a
                // non-empty update blanks the title unless the title currently reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(intentAction))
            {
                // Track changed event
            }
            else if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(intentAction))
            {
                // Error event
                String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                // Errors replace the title text, and a null message is ignored.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Syncs the audio cache entries of the playlist with the cached files and the service's state
     */
    final class RadioCacheSyncTask extends AsyncTask<Boolean, Void, Boolean>
    {
        /**
         * The activity whose playlist is synced
         */
        Radio249568 owner;

        /**
         * Runs on a background thread reading the owner's playlist and service fields directly.
         * For each downloaded track it repairs the cache entry: a saved entry is unmarked when
         * storage is unavailable or its file is gone, a finished download becomes saved when its
         * file exists or returns to NONE, queued downloads restart when online, and PLAYING or
         * STREAMING marks on tracks not being played become STOPPED. The service's current track
         * then gets PLAYING, STREAMING or PAUSED. Cancellation is checked between tracks.
         */
        @Override
        protected final Boolean doInBackground(Boolean... params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if ((ownerPlaylist != null) && (owner.audioCacheService != null))
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean isNetworkAvailable = NetworkState.isConnected();

                if (owner.audioService != null)
                {
                    boolean playingOurs = ownerPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // With another list in the service, currentItem is AudioItem.empty(), and the
                    // playingOurs tests below keep those tracks out of the current-item branches.
                    AudioItem currentItem = playingOurs ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int len = ownerPlaylist.size();
                    changed = false;
                    for (int trackNum = 0; (trackNum < len) && !isCancelled(); trackNum++)
                    {
                        AudioItem item = ownerPlaylist.getItem(trackNum);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean sameAudioItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem audioCache = owner.audioCacheService.getCacheItem(uri);
                                if (audioCache.saved)
                                {
                                    // A saved entry stays saved only with storage available and its file
                                    // present. Otherwise it is unmarked.
                                    if (!(storageAvailable && owner.cachedFileExists(audioCache.path)))
                                    {
                                        owner.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (audioCache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry becomes saved with storage available when its file
                                    // exists. Otherwise its status is reset to NONE.
                                    if (storageAvailable && owner.cachedFileExists(audioCache.path))
                                    {
                                        owner.audioCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = audioCache.state;
                                if (isNetworkAvailable && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!playingOurs || !sameAudioItem))
                                {
                                    // Example: track 3 marked PLAYING while the service plays
                                    // track 5 of our list becomes STOPPED; track 5 keeps its mark
                                    // and the block below refreshes it.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the service's state on the current item
                            if (playingOurs && sameAudioItem)
                            {
                                CacheItem.CacheState newStatus;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever status the checks above left.
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved and downloaded marks are repaired,
                    // and play states are left alone.
                    int len = ownerPlaylist.size();
                    changed = false;
                    for (int trackNum = 0; (trackNum < len) && !isCancelled(); trackNum++)
                    {
                        AudioItem item = ownerPlaylist.getItem(trackNum);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (owner.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem audioCache = owner.audioCacheService.getCacheItem(uri);
                                if (audioCache.saved)
                                {
                                    if (storageAvailable && owner.cachedFileExists(audioCache.path))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setSaved(uri, false);
                                }
                                else
                                {
                                    if (audioCache.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(audioCache.path))
                                    {
                                        owner.audioCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Runs on the main thread; the rows are redrawn only when some entry changed and the
            // task was not cancelled.
            if (!isCancelled() && result && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
