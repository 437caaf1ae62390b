/*
 * Runs a screen that lists a playlist of audio items and drives their playback, downloads, sharing
 * and ringtone setting through separate services. The playlist either comes straight from bundled
 * resource arrays or comes from Radio249571_PlaylistManager, which loads, expands and saves it in
 * the background and answers with local broadcasts. PlaylistManagerReceiver turns those broadcasts
 * into a new playlist for the list adapter and for the AudioService. Control buttons, list clicks,
 * the context menu and the options menu become intents started on AudioService, and
 * AudioServiceReceiver maps the service's broadcasts onto the title, time, seek bar and buttons.
 * Binding and receiver registration happen in onStart and are undone in onStop; because the
 * services connect asynchronously, most paths null-check audioService and defer autoplay until
 * onServiceConnected.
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
 * Activity to display the Radio249571.
 */
public class Radio249571 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Cancelled and cleared in onStop whenever it is set, so a stopped screen never receives its
     * onPostExecute list refresh.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * URL of the live stream whose last info request failed, written by StreamInfoCallback and
     * compared by isNewHtml so the same stream is not queried again. It is saved and restored
     * under the "LastBad7Html" key, and volatile makes a write from one thread visible to readers
     * on another.
     */
    volatile String lastBadHtml;
    /**
     * The info task now in flight for pendingItem. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo and a successful TrackInfoCallback clear it.
     */
    TrackInfoTask infoTask;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, by onServiceConnected or by setupList, whichever first has both a
     * playlist and a bound service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Item whose track info the DIALOG_GET_TRACK_INFO flow is fetching. It is set before
     * showDialog, read in onPrepareDialog, saved as a parcelable across recreation, and cleared on
     * success, failure or cancel.
     */
    AudioItem pendingItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view could not be found. It is
     * saved in the instance state, and the Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;

    /**
     * Looked up lazily, only in the Stopped broadcast branch, and nulled in onStop. Until that
     * lookup, progress updates write only the time text.
     */
    private SeekBar seekBar;

    /**
     * When true and no explicit autoPlayTrack is set, track 0 starts once both the service and the
     * playlist are ready. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Color values that applyToolbarColor computes and uses to tint the play, pause and stop icons
     * and the title and time text; onToolbarSwatchReady stores the controls' background color.
     */
    private int controlsBackgroundColor;
    private int controlColor = -536870913;
    private int blendedControlColor = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use null-checks
     * it, because the connection is asynchronous.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a
     * connection is still pending. It is reset in onStop together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * The download and cache service, bound through cacheServiceConnection. When it is null, the
     * context menu actions fall back to sending start-command intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceHolder cacheWatcher;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, which exists only while needRefresh keeps it in the menu. It stays
     * null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before refreshItem existed;
     * onCreateOptionsMenu replays it. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * comes from the bundled, expandable source.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports the track arrays as bundled. Only then does the
     * playlist go through the manager's load, expand and save cycle in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks the same flags again before acting on the ringtone,
     * notification, alarm and share entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper, which
     * is the main thread for an activity. The track info runnables are posted through it so their
     * dialog and toast calls run there.
     */
    private final Handler handler = new Handler();

    // Context menu group ids.
    private static final int ACTION_SET_RINGTONE = 1;
    /**
     * Each entry's group id selects the action and its item id carries the list position, which
     * onContextItemSelected reads back; the values must therefore stay distinct from each other.
     */
    private static final int ACTION_SET_NOTIFICATION = 2;
    private static final int ACTION_SET_ALARM = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD_AUDIO = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_ALT = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_CLEAR_DOWNLOAD_POSITION = 18;
    private static final int ACTION_DELETE_FILE = 19;

    // Permission request codes.
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * These values double as pendingRequestCode and as the request code handed to
     * requestPermissions, so that onRequestPermissionsResult and startSetSound can switch on the
     * same constants.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Binds this screen to AudioService. On connection it reconciles the two playlists and then
     * runs any deferred autoplay, because before this callback audioService is null and play
     * requests have nothing to go to.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is reached through the binder's serviceReference. The result is still
            // null-checked below, since get() can yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncWithService();
            // If the service is paused on this screen's playlist, the elapsed time starts blinking
            // straight away to match the Paused broadcast behaviour.
            if(audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // service's instance is adopted so that both sides share one object with one current
            // index and playback state. When the service holds a different non-empty playlist,
            // neither side changes and that playlist keeps playing.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so this screen's playlist
                    // becomes the service's without starting playback, since setAutoStart is
                    // false.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track index wins over the pending start at track 0. Both flags are
                // cleared, so the return also prevents the autoPlayPending branch from running a
                // second play.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds to AudioCacheService and, on connection, names the cache data files it should use: one
     * shared file and one file for this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio249571_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Radio249571.this;
            cacheStatusTask.execute();
        }

        // Clears cacheWatcher together with the bound flag when the cache service goes away.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Routes the control buttons. Before AudioService has connected, play, pause and stop do
     * nothing, while prev and next still move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                // Play hands this screen's playlist to the service first, so that the track index
                // sent in the intent refers to this list. The index is the playlist's current one,
                // or 0 when there is no playlist.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if(playlist != null)
                    {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    // The request goes through startService rather than a method call, so the
                    // service is also started and does not depend only on this screen's binding.
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // When this playlist is the one playing, the service moves to the previous track.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                // Next mirrors prev: the service advances when it plays this playlist; otherwise
                // the local playlist advances with the MANUAL reason and the list is redrawn.
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                if(getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode)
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
                }
            }
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView uses for a position it cannot resolve, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only while the service is bound and its playlist matches this one. Most UI updates are
     * gated on it, so a playlist started from another screen does not drive this screen's
     * controls.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 onward, changing system sounds needs the WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports. On older releases the manifest declaration is enough, so
     * the method returns true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager is treated as a phone. Only a device reporting PHONE_TYPE_NONE
     * counts as not a phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the action and list index, then asks the user to open the system screen that grants
     * WRITE_SETTINGS to this package. The answer arrives in onActivityResult, where request code
     * 50 identifies it; declining or cancelling the dialog clears the stored request.
     */
    private void requestWriteSettings(final int action, final int index)
    {
        pendingRequestCode = action;
        pendingRequestArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the MANAGE_WRITE_SETTINGS screen for this package with
                                // request code 50, which onActivityResult checks before resuming
                                // the stored request.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. Without the permission, the
     * request is deferred to onRequestPermissionsResult, with a rationale dialog first when the
     * platform asks for one. With it, the action maps to a sound type and runs at once, for
     * example PERMISSION_REQUEST_SET_ALARM with index 5 becomes setSound(5, 4).
     */
    private void startSetSound(int action, int index)
    {
        pendingRequestCode = action;
        pendingRequestArg = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's positive button requests the permission with
            // pendingRequestCode, which at that moment equals action.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio249571.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            }
            // The action constant itself serves as the permission request code, and
            // pendingRequestArg keeps the index for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            return;
        }
        switch(action)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setSound(index, 1);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setSound(index, 2);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setSound(index, 4);
                break;
            default:
                break;
        }
        // The request is complete, so the pending pair is reset to -1 and a later onActivityResult
        // cannot replay it.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream and that a ringtone is only set on a
     * phone. Each failed check shows a toast and returns. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setSound(int index, int type)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if(item != null)
                {
                    // A live stream has no fixed file that could become a ringtone, notification
                    // or alarm sound, so it is refused with the type's name in the message.
                    if(item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!isPhone() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the sound type to its display string: 1 is the ringtone, 2 the notification sound and 4
     * the alarm sound. Any other value throws IllegalArgumentException; the callers in this class
     * pass only these three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if(type != 4)
        {
            switch(type)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Builds the long-press menu for one row, with the row position stored as each entry's item
     * id. An invalid position or a missing playlist leaves the menu empty. Track info is offered
     * only for a non-null item, and the ringtone entry needs both ringtoneAllowed and a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ACTION_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && isPhone())
            {
                menu.add(ACTION_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed)
            {
                menu.add(ACTION_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed)
            {
                menu.add(ACTION_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(ACTION_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName()
    {
        StringBuilder s = new StringBuilder();
        String name = "Radio";
        s.append(name.toLowerCase());
        s.append("_event");
        return s.toString();
    }

    /**
     * Builds the share text for one item. A non-empty title gets any non-empty artist, album and
     * year in parentheses, and the public URL is appended after a space. For example, title "A",
     * artist "B", no album and year "Y" with URL "u" gives "A (B, Y) u". An item with no title
     * falls back to its URL. The result is always wrapped by the listening_to string, even when
     * the text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Joining details: the artist comes first with album and year after commas.
                // Without an artist, the album leads and the year follows; with only a year, it
                // stands alone, so title "A" with year "Y" gives "A (Y)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if(!hasAlbum)
                    {
                        if(hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The space separator is added only when the title is non-empty, so the URL never
                // starts with a blank.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                String url = item.url;
                if(url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The item id is the list position set when the menu was built, and the group id chooses the
     * action. Any known action that does nothing, for example because its flag is off or its item
     * is null, still reaches the final return true. Only unknown groups, and the id -1, are passed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        AudioItem audioItem;
        int index = item.getItemId();
        if(index != -1)
        {
            switch(item.getGroupId())
            {
                case ACTION_SET_RINGTONE:
                    // Setting a sound needs two grants in turn. Without WRITE_SETTINGS,
                    // requestWriteSettings goes first and onActivityResult later continues into
                    // startSetSound with the stored action and index.
                    if(ringtoneAllowed)
                    {
                        if(canWriteSettings())
                        {
                            startSetSound(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                        return true;
                    }
                    break;

                case ACTION_SET_NOTIFICATION:
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                        {
                            startSetSound(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;

                case ACTION_SET_ALARM:
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                        {
                            startSetSound(PERMISSION_REQUEST_SET_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, index);
                        }
                        return true;
                    }
                    break;

                // Shares the selected item's text as plain text through ACTION_SEND. If the built
                // message is empty, the app title from AppTitles is used inside listening_to
                // instead.
                case ACTION_SHARE:
                    if(shareAllowed) {
                        intent = null;
                        if(playlist != null) {
                            audioItem = playlist.getItem(index);
                            if(audioItem != null)
                            {
                                String msg = buildNowPlayingText(audioItem);
                                if(msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Downloads a cacheable, non-live item and plays it when the download completes.
                // The play request is packed into a PendingIntent, together with a second
                // PendingIntent that reloads this screen's saved playlist file, so the service can
                // rebuild the playlist before playing. A bound cache service takes the request
                // directly; otherwise a DOWNLOAD start command with AUTOPLAY set carries it.
                case ACTION_DOWNLOAD_AND_PLAY:
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. The
                            // platform treats PendingIntents with the same code and an intent
                            // equal apart from extras as the same, so a shared code would let a
                            // later request overwrite this one's extras.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
                            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio249571_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                            }
                            // The load intent points the PlaylistManager at the same JSON file
                            // that loadPlaylist and savePlaylist use.
                            Intent loadIntent = Radio249571_PlaylistManager.buildLoadIntent(this, "Radio249571_playlist.json");
                            PendingIntent serviceIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT", serviceIntent);
                            serviceIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (serviceIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.url, false, true, serviceIntent);
                                } else
                                {
                                    intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                                    intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", serviceIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Download without playback. It uses downloadFile on the bound cache service, or a
                // DOWNLOAD start command with AUTOPLAY false when the service is not bound.
                case ACTION_DOWNLOAD_AUDIO:
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.url);
                            } else {
                                intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no start-command path for it,
                // so without the binding the action only falls through.
                case ACTION_CANCEL_DOWNLOAD:
                    if(playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Removes the cached copy of the item's URL, through the bound service or through
                // a DELETE start command.
                case ACTION_DELETE_FILE:
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Both play entries start the track at the pressed position through playTrack.
                case ACTION_PLAY:
                case ACTION_PLAY_ALT:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this playlist is the one the service holds and the
                // index is playable, so they never interrupt another screen's playback.
                case ACTION_PAUSE:
                    if(audioService != null && playlist != null)
                    {
                        boolean playListIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if(playListIsCurrent && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case ACTION_STOP:
                    if(audioService != null && playlist != null)
                    {
                        boolean playListIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if(playListIsCurrent && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Resets the stored download progress of the row's URL to 0. If this playlist is
                // the service's and the index is playable, the service queue is also cleared. The
                // list is redrawn whenever something changed.
                case ACTION_CLEAR_DOWNLOAD_POSITION:
                    if(audioService != null && playlist != null)
                    {
                        boolean needToUpdate = false;
                        boolean playListIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (playListIsCurrent && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getItemUrl(index), 0);
                            }
                            needToUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUrl(index), 0);
                            needToUpdate = true;
                        }
                        if (needToUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // right info task for pendingItem.
                case ACTION_TRACK_INFO:
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Selects the index in the local playlist, reads the item back through the adapter, and plays
     * it only when both that item and the service exist. trackTitleView is nulled because
     * syncWithService refreshes the title only when that field is null. An unbound service is
     * bound with the same play intent and synced when it connects.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // While a connection is still outstanding, the bind is requested again and
            // onServiceConnected performs the sync; otherwise the sync happens here.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncWithService();
            }
        }
    }

    /**
     * False for a null URL and for the URL whose stream info last failed, so a failed stream shows
     * basic info without a second network attempt.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the location
     * the service resolves for that path.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.action.LOAD", null, this,
                Radio249571_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249571_playlist.json");
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays. A template playlist with folder,
     * load mode, order, repeat mode and id is handed to the manager through its static setPlaylist
     * before the EXPAND intent starts. The manager saves the result and broadcasts
     * PLAYLIST_EXPANDED, which hides the refresh progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249571_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio249571/radio_playlist_888861_605259_249571";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The static hand-off has to happen before startService, because the service reads the
        // template when it handles EXPAND.
        Radio249571_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249571_track_files);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249571_track_titles);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249571_track_descriptions);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249571_track_types);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249571_playlist.json");
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The current playlist reaches the manager through the same static slot before the SAVE
     * command is started; the answer is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.action.SAVE", null, this,
                Radio249571_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249571_playlist.json");
        Radio249571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping the
     * playlist afterwards. It then restores the scroll position that savePosition stored under
     * "listIndex" and, once the service is also present, runs any pending autoplay.
     */
    private void setupList()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249571));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean playListIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or when it is paused on
                // another playlist, because && binds tighter than ||. A service paused on this
                // playlist, or playing anything, is left alone.
                if(audioService.isStopped() || audioService.isPaused() && !playListIsCurrent)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither an explicit track nor a pending start there is nothing to play, so
                // the method returns early.
                if(!autoPlayPending)
                {
                    return;
                }
                boolean playListIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playListIsCurrent)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file shared by name rather than per activity; it holds the persisted
     * PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlayOrder getPlaylistMode()
    {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if(storedMode != null)
        {
            playOrder = Playlist.PlayOrder.valueOf(storedMode);
        }
        if(playOrder == null)
        {
            if(playlist != null)
            {
                return playlist.playOrder;
            }
            if(audioService != null)
            {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Applies the play order to the local playlist and to the service's playlist, which can be the
     * same object after onServiceConnected, then persists the order's name. The toast appears only
     * for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message)
    {
        if(playlist != null)
        {
            playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.playOrder = playOrder;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local playlist field, and into
     * the shared preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first completely visible row, and
     * with the playlist it also stores the playback state name and the current track index.
     */
    private void savePosition()
    {
        if(layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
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
     * With the refresh item present, g.b is called on it at once. Otherwise
     * startProgressWhenActionReady records the request, and onCreateOptionsMenu calls this method
     * again once the item exists.
     */
    private void showRefreshProgress()
    {
        boolean waitForAction;
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            waitForAction = false;
        }
        else
        {
            waitForAction = true;
        }
        startProgressWhenActionReady = waitForAction;
    }

    /**
     * Clears the deferred flag too, so a recreated menu does not bring the progress back.
     */
    private void hideRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249571_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent screen comes from the shared static ParentChecker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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

    /**
     * A single static checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The ringtone, notification or alarm request waiting on a permission, and its list index;
     * both are -1 when nothing is pending. They are always set and cleared as a pair.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Request code 50 is the write-settings screen. If the grant is now present and a request is
     * stored, it continues into startSetSound with the storage-permission step; if not, the stored
     * request is dropped. Every result is still passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingRequestArg != -1)
                {
                    startSetSound(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, as in an interrupted request, counts as a denial. The pending
     * pair is cleared in every case, including unknown codes after the superclass has handled
     * them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingRequestArg, 1);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingRequestArg, 2);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores the dialog, title and
     * refresh state. It then decides where the playlist comes from and applies the banner, volume
     * stream and control colors. The services are not bound here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249571_activity_title);
        boolean gettingTrackInfo = false;

        // Inflate the music controls stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps the controls stub for the radio_controls layout. Inflated id NO_ID keeps the id
        // the inflated layout declares for itself.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are shared with updatePlayButtons, which performs the same lazy
        // lookup.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its contents, which lets RecyclerView skip
        // layout passes on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the accent color has not been read yet, so it is fetched from AppTitles once.
        if(accentColor == -1)
        {
            accentColor = AppTitles.getDefaultId(this);
        }
        // Restores what onSaveInstanceState wrote, and the keys must match there exactly. A
        // restored pendingItem marks a track info request as in progress, which also makes the
        // playlist load below use a maximum age of 0.
        if(savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is pushed to the title view at once, before any service
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // An explicit track from the launching intent, kept for onServiceConnected or
            // setupList to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With no saved playlist, the bundled case starts a manager load and waits for its
        // broadcast. The plain resource case builds the playlist here and attaches it immediately.
        // With a saved playlist, a fresh start recomputes expandability and shows progress while
        // the manager still has pending work; this branch does not assign playlist itself.
        if(!Radio249571_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Load new playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249571_track_types, R.array.Radio249571_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                // The saved playlist may be up to a day old, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The playlist is built directly from the track file, title, description and type
                // arrays in the given folder, using the same folder, load mode, order, repeat mode
                // and id as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio249571/radio_playlist_888861_605259_249571";
                builder = builder.withResources(this, R.array.Radio249571_track_files,
                        R.array.Radio249571_track_titles, R.array.Radio249571_track_descriptions,
                        R.array.Radio249571_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249571_track_types,
                        R.array.Radio249571_track_files);
                needRefresh = playlistExpandable;
            }
            if(Radio249571_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad in the content ad layout.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the tint from the toolbar theme, until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: one indeterminate progress dialog while track info loads, and one dialog
     * showing the result. Content is filled in onPrepareDialog, which runs before every show,
     * including restores after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog creates
                // it again and onPrepareDialog starts a fresh task. This happens only while a task
                // is still recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // The click and cancel listeners both clear showingTrackInfo, so
                            // onPrepareDialog and onSaveInstanceState treat the dialog as closed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
        }

        // Ids this class does not handle fall back to the superclass.
        if(dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the progress dialog it starts the lookup that suits pendingItem: stream info for a live
     * item, asset info for a packaged file, remote info otherwise. For the result dialog it fills
     * each section from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_GET_TRACK_INFO:
                AudioItem item = pendingItem;
                if(item != null)
                {
                    if(item.type.isLive())
                    {
                        // A live stream whose URL last failed skips the network and goes straight
                        // to showTrackInfo with the empty StreamInfo, which shows only title and
                        // description.
                        if(isNewHtml(item.url))
                        {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Assets are addressed relative to the playlist folder. For example,
                        // folder "F" and item URL "a.mp3" open "F/a.mp3", while an empty folder
                        // leaves the URL unchanged.
                        if(item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try
                            {
                                String assetPath = item.url;
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                if(playlistFolder != null && !"".equals(playlistFolder))
                                {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch(IOException e)
                            {
                                // On an open failure the request state is cleared and the error
                                // runnable is posted, so the dialog is removed only after this
                                // prepare call has returned and the dialog is showing.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if(handler != null)
                                {
                                    handler.post(new AssetErrorAction(this, item));
                                }
                                return;
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                            return;
                        }
                    }
                }
                else
                {
                    // With no item to look up, the failure message is posted in the same deferred
                    // way as the asset error.
                    if(handler != null)
                    {
                        handler.post(new MissingItemAction(this));
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Fills the result dialog only while showingTrackInfo is set. Each of artist,
                // album, year, stream details and description shows its heading, divider and text
                // when non-empty and hides all three when null or empty.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(trackInfoTitleTextView != null)
                    {
                        // An empty title falls back to the track_has_no_title string rather than
                        // showing a blank line.
                        String title = (((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        trackInfoTitleTextView.setText(title);
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoArtistTextView != null)
                        {
                            trackInfoArtistTextView.setText(trackInfoArtist);
                            trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if(trackInfoArtistTextView != null)
                        {
                            trackInfoArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoAlbumTextView != null)
                        {
                            trackInfoAlbumTextView.setText(trackInfoAlbum);
                            trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if(trackInfoAlbumTextView != null)
                        {
                            trackInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoYearTextView != null)
                        {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if(trackInfoYearTextView != null)
                        {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }


                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoShoutcastTextView != null)
                        {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if(trackInfoShoutcastTextView != null)
                        {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoDescriptionTextView != null)
                        {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new description text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if(trackInfoDescriptionTextView != null)
                        {
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Share is forced into the action bar with its own icon, or removed when shareInActionBar is
     * off. The refresh item is kept and stored only when needRefresh is set, and a progress
     * request that came before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenActionReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload gets the same inflater, with false as its last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left with handled false go on to the superclass. That covers both shuffle entries,
     * which still change the order first, and the repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            // No track lookup is done here; the entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, because setupList restores it once the
            // PLAYLIST_EXPANDED broadcast rebuilds the list.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers what the service is playing: its track title, unless it equals the no_track
            // string, followed by the public URL of its current item. For example, title "Song"
            // with URL "u" gives listening_to("Song") plus " u". Without a service track, the
            // local current item goes through buildNowPlayingText, and empty text falls back to
            // the app title.
            case R.id.share:
            {
                String text = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable())
                    {
                        if(text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String msg = text.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, accentColor)) : text;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
            // Stop is sent to the service whenever it is bound, whatever playlist it is playing.
            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if(!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * After a delayed ad load the banner is shown again in the same layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds AudioService with a START intent and player type 3, unless a binding exists or is
     * pending; BIND_AUTO_CREATE creates the service if needed. Each receiver is registered only
     * when its field is null, which prevents double registration, and onStop unregisters them all.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service has connected this call returns at once; onServiceConnected syncs
        // again.
        syncWithService();
    }

    /**
     * Only the manager-driven playlist is refreshed on restart. EXPANDED status re-runs the
     * expansion, and SAVED reloads the file if it is at most 86,400,000 ms, or 24 hours, old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio249571_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist the manager has not yet saved, cancels the cache status task,
     * unbinds AudioService and unregisters the three receivers. The cached view references are
     * dropped so that they are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio249571_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding resets both flags so the next onStart can bind again.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null title view makes syncWithService reapply the service's title on the next start.
        trackTitleView = null;
        seekBar = null;
        // Hides the refresh progress and clears the deferred request, so a recreated menu starts
        // without it.
        hideRefreshProgress();
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the list position and playback state each time the screen loses focus, so setupList
     * can restore them later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, the refresh flags and the status text under the keys onCreate
     * reads. The dialog's scroll offset is captured from the live view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * -1 means no background color was found, so only the foreground tint is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * Supplies the layout that the superclass installs as the content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Contents of the track info dialog. showTrackInfo or TrackInfoCallback fill these fields,
     * onPrepareDialog reads them, and they survive recreation through the saved state.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The two managed dialog ids must differ from each other and from any id the superclass uses.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * True while the result dialog should show content. It is set when results arrive and cleared
     * by the dialog's buttons and cancel.
     */
    boolean showingTrackInfo;

    /**
     * The platform line separator is used both to join the stream details and to set the stream's
     * current track off from the title.
     */
    private static String getCrLf()
    {
        return System.getProperty("line.separator");
    }

    /**
     * Five lines from the stream info, joined by the line separator without a trailing one: online
     * or offline depending on whether si.online is non-zero, current and unique listeners, peak
     * listeners, maximum listeners, and bitrate.
     */
    private String buildTrackInfoDetails(StreamInfo si)
    {
        StringBuilder sb = new StringBuilder();
        String crlf = getCrLf();

        sb.append(getString((si.online != 0) ? R.string.metadata_status_online :
                R.string.metadata_status_offline));
        sb.append(crlf);

        sb.append(getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners));
        sb.append(crlf);

        sb.append(getString(R.string.metadata_peak_listeners, si.peakListeners));
        sb.append(crlf);

        sb.append(getString(R.string.metadata_max_listeners, si.maxListeners));
        sb.append(crlf);

        sb.append(getString(R.string.metadata_bitrate, si.bitrate));

        return sb.toString();
    }

    /**
     * Clears the request state at once, then posts the dialog work through handler. The title
     * gains the stream's current track after a blank line, for example "Station" followed by the
     * current track, when the stream reports one. Artist, album and year are blanked, so those
     * sections hide, and the stream details fill the stream section.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo data)
    {
        infoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String details = "";
                    // The comparison is by identity with the shared empty StreamInfo, which the
                    // failure and skip paths pass in.
                    if(data != null && data != StreamInfo.empty())
                    {
                        if(data.getSongTitle().length() > 0)
                        {
                            String crlf = getCrLf();
                            trackInfoTitle = item.title + crlf + crlf + data.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        details = buildTrackInfoDetails(data);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Receives the result of an asset or remote lookup. On success it copies the artist, album and
     * year read from the file, and the item's title and description, into the dialog fields and
     * opens the result dialog; on failure it removes the progress dialog and shows a toast naming
     * the track.
     */
    static class TrackInfoCallback implements TrackInfoListener
    {
        Radio249571 activity;
        private AudioItem item;

        public TrackInfoCallback(Radio249571 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            AudioItem item = this.item;
            if(activity != null && item != null)
            {
                // Success clears the task and the pending item before showing the result, so
                // onSaveInstanceState no longer records a lookup in progress.
                if(info != null)
                {
                    activity.infoTask = null;
                    activity.pendingItem = null;
                    activity.removeDialog(DIALOG_GET_TRACK_INFO);
                    activity.trackInfoTitle = item.title;
                    activity.trackInfoArtist = info.artist;
                    activity.trackInfoAlbum = info.album;
                    activity.trackInfoYear = info.year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
                else
                {
                    // Failure removes the progress dialog and clears pendingItem; infoTask keeps
                    // its reference.
                    activity.removeDialog(DIALOG_GET_TRACK_INFO);
                    String msg = activity.getString(R.string.could_not_get_track_info, item.title);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    activity.pendingItem = null;
                }
            }
            else
            {
                if(activity != null)
                {
                    activity.removeDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        }
    }

    /**
     * Receives a live stream's info. Success shows it; failure records the URL in lastBadHtml so
     * the next request for the same stream skips the network, then shows basic info with the empty
     * StreamInfo.
     */
    static class StreamInfoCallback implements ItemLoadListener.Callback
    {
        Radio249571 activity;
        private AudioItem item;

        public StreamInfoCallback(Radio249571 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(String text, int code)
        {
            // onResult follows with the empty StreamInfo
        }

        @Override
        public void onResult(StreamInfo streamInfo)
        {
            AudioItem item = this.item;
            if(activity != null && item != null)
            {
                if(streamInfo != StreamInfo.empty())
                {
                    activity.showTrackInfo(item, streamInfo);
                }
                else
                {
                    activity.lastBadHtml = item.url;
                    activity.showTrackInfo(item, StreamInfo.empty());
                }
            }
        }
    }

    /**
     * Posted when an asset cannot be opened. It removes the progress dialog and names the track in
     * the failure toast.
     */
    private class AssetErrorAction implements Runnable
    {
        private Radio249571 activity;
        private AudioItem item;

        AssetErrorAction(Radio249571 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            String msg = activity.getString(R.string.could_not_get_track_info, item.title);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the info request has no item. The toast fills the track name slot with the
     * these_options_apply_to_the_stream string.
     */
    private class MissingItemAction implements Runnable
    {
        private Radio249571 activity;

        MissingItemAction(Radio249571 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            String message = activity.getString(R.string.could_not_get_track_info,
                    getString(R.string.these_options_apply_to_the_stream));
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps AudioService broadcasts onto the controls. Broadcasts arriving while the service plays
     * another playlist are ignored, so this screen only mirrors its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingPlaylist())
            {
                return;
            }

            if("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // The STATE extra has to be a PlaybackState constant name, because valueOf throws
                // on null or on an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch(state)
                {
                    // Playing syncs time and title, shows pause, and stops any blinking. The time
                    // view is set visible afterwards, because a blink can stop on its invisible
                    // phase.
                    case Playing:
                        syncWithService();
                        updatePlayButtons(true);
                        if(blinkTimer != null)
                        {
                            if(timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Preparing shows the service's title and resets the seek bar and the time to
                    // "0:00" before the new track reports a position.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if(blinkTimer != null)
                        {
                            if(timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused shows play again and blinks the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets seek bar and time, shows play and stops blinking. A title
                    // other than the no_track string is cleared to empty.
                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if(blinkTimer != null)
                        {
                            if(timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so that the rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. It moves the seek bar when there is one and
                // always updates the time text through TimeFormatter.
                if(seekBar != null)
                {
                    int pos = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, so a
                // stopped player does not show stale now-playing text.
                if((text != null) && (text.length() != 0))
                {
                    if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)) {
                // Currently unused.
            } else if("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                // Error messages replace the title, which also records them in statusText.
                String errorMsg = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if(errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist, reset repeat to
     * OFF, keep the play order and push the new list to the service and the adapter. NOT_LOADED
     * falls back to expansion, and an expansion error only hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list: true
                // when the service has no playlist or holds the one this screen had.
                boolean playerPlaylistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                // Get a reference to the loaded playlist.
                Playlist loadedPlaylist = Radio249571_PlaylistManager.getCurrentPlaylist();
                // A null result from getCurrentPlaylist means there is nothing to apply, and the
                // current list stays in place.
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // updateServicePlaylist runs before setupList, so the selection it copies from
                    // the service is in place when the adapter gets the list.
                    updateServicePlaylist(playlist);
                    setupList();
                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    // When the service was on the old list, or on none, the new list is handed to
                    // it explicitly with player type 3.
                    if(playerPlaylistMatches)
                    {
                        // Tell the audio service about the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the controls resync; if the service is paused on this
                    // playlist, the time starts blinking as on connection.
                    syncWithService();
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            } else if("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt from the bundled resources.
                expandPlaylist();
            } else if("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same matching rule as for LOADED, evaluated before the swap. No save follows,
                // because the EXPAND request asked the manager to save after expanding.
                boolean playerPlaylistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio249571_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    updateServicePlaylist(playlist);
                    setupList();
                    if(playerPlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress ends after every EXPANDED broadcast, even when no playlist was
                // taken.
                hideRefreshProgress();
            } else if("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.QuariRio.RadioPlayer.Radio249571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra has to name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    switch(PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new playlist while keeping the service's place in it. If the service
     * holds a playlist that does not match the new one, nothing changes, so another screen's
     * playback keeps its list. For example, when the service sits at index 4 on URL U and U has
     * moved to index 2 in the new list, index 2 is selected.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist)
    {
        if(audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.init();
                // When the service already shares this screen's playlist object, no search is
                // needed and only the playback state is copied.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    // find current item
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is still the track the service
                    // is playing. Otherwise the current item is searched for in the new list,
                    // first as an item and then by URL; no current item gives -1.
                    if((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only a valid index is selected, so -1 leaves the new list's own selection
                    // unchanged.
                    if(loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Decides the tint for the controls. -1 takes the toolbar theme's color when the toolbar_theme
     * attribute resolves to a non-zero resource; otherwise the previous controlColor stays. Any
     * other value is used as given. SRC_IN paints each icon's shape in that color.
     */
    private void applyToolbarColor(int requestedColor)
    {
        if(requestedColor == -1)
        {
            int attrValueResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(attrValueResId != 0)
            {
                requestedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrValueResId));
                controlColor = requestedColor;
            }
        }
        else
        {
            controlColor = requestedColor;
        }
        // The blended color starts as the plain color and is blended with the toolbar theme only
        // when that theme resolves.
        blendedControlColor = controlColor;
        int attrValueResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(attrValueResId != 0)
        {
            blendedControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attrValueResId), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null)
        {
            title.setTextColor(controlColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null)
        {
            time.setTextColor(controlColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if(stop != null)
        {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private TextView timeCurrentView;

    /**
     * Each tick flips the time view between visible and invisible. blinkVisible holds the state
     * the next tick applies, and nothing happens while the view is null.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once a second while the service plays, by re-posting itself on the
     * seek bar or the time view; the chain ends on the first tick that finds playback stopped. A
     * position of -1 shows "0:00" and is written to the seek bar unchanged.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run() {
            if(audioService == null)
            {
                return;
            }

            if(seekBar != null)
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
            else
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Looks the time view up once and reuses it; the text is dropped when the layout has no such
     * view.
     */
    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    private boolean blinkVisible = false;

    private TextView trackTitleView;

    /**
     * statusText is recorded before the view lookup, so saved state and the Stopped and
     * now-playing checks always see the latest title even without a view.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pause is shown and play hidden only when show is true and the service plays this playlist;
     * in every other case play is shown. While another screen's playlist is playing, this screen
     * keeps offering play.
     */
    private void updatePlayButtons(boolean show)
    {
        boolean buttonsVisible = (show && isPlayingPlaylist());
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(buttonsVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(buttonsVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * One toast instance is reused, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    private void showToast(String msg)
    {
        if((msg != null) && (msg.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Brings the controls in line with the service. It does nothing until the service is bound and
     * playing this playlist. The title is set only while trackTitleView is null, which happens
     * after onStop or playTrack; the time shows the position, or "0:00" for -1 or no track, and
     * the once-a-second ticker starts while playing.
     */
    private void syncWithService() {
        if(audioService == null || !isPlayingPlaylist())
        {
            return;
        }

        if(audioService.hasTrack())
        {
            if(trackTitleView == null)
            {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int position = audioService.getPosition();
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
            if(audioService.isPlaying())
            {
                if(timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }

        // Button visibility follows isPlaying, which updatePlayButtons also gates on this playlist
        // being the current one.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The local broadcast manager set in onCreate, used to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 until onCreate reads the accent color; it is also used for the app title in share
     * fallbacks.
     */
    int accentColor = -1;

    /**
     * Shows the permission prompt. The click listener is passed twice and the cancel listener
     * once, and the callers' click listeners tell the buttons apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Brings the cache status of the playlist's items in line with the files and the player.
    final class CacheStatusTask extends AsyncTask
    {
        Radio249571 activity;

        /**
         * For every playlist item the cache service knows, it reconciles the downloaded flag with
         * the file on storage, resumes queued downloads when the network is up, and corrects play
         * statuses against what the service is actually playing. It returns whether any entry
         * changed, and the loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                // Without AudioService, only the downloaded-flag reconciliation in the lower loop
                // runs.
                if(activity.audioService != null)
                {
                    boolean playlistIsCurrent = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the empty AudioItem is compared
                    // instead of the service's current item, and the current-item branch below is
                    // also gated on playlistIsCurrent.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged download whose file is gone, or whose storage is
                                // unavailable, loses its flag.
                                if(cacheItem.saved)
                                {
                                    if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry with DOWNLOADED status but no flag gets the flag if
                                    // its file exists; otherwise its status resets to NONE. Either
                                    // way it counts as changed.
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setSaved(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued, cacheable, non-live item starts downloading only while
                                // the network is available.
                                if(networkAvailable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING status on any item other than the
                                    // service's current one becomes STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED while paused.
                            if(playlistIsCurrent && isCurrentItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(url, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same reconciliation as above without the play statuses; entries already
                    // consistent are skipped with continue and do not count as changed.
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.url;
                            if(activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.saved)
                                {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setSaved(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread and redraws the list only when the pass changed something and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
