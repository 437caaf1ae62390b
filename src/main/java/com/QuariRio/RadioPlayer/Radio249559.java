/*
 * Shows a list of radio stations and drives playback through a bound AudioService, keeping the
 * play and pause buttons, the title line and the elapsed time in step with the service through
 * local broadcasts. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Radio249559_PlaylistManager. That manager hands each
 * result back through its static last-playlist slot and PLAYLIST_* broadcasts. onStart binds the
 * service and registers the three receivers, and onStop undoes both, so service-driven UI updates
 * happen only between those two calls. Long-press menus set a track as a ringtone, notification or
 * alarm sound after the write-settings and storage permission steps, share text, open track-info
 * dialogs, or pass download, play and delete requests to AudioCacheService.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Acts as the click listener for the transport buttons and, through AudioListAdapter, for row taps
 * and row context menus. Row taps end in playTrackAt, and row menus are built in
 * onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Radio249559 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Builds the share text for one item. It starts from the title and adds a bracketed list of
     * album, artist and year (the item's third tag), in that order and joined by ", ". For example,
     * title "Jazz", no album, artist "Ann" and year "1999" give "Jazz (Ann, 1999)". The uri is
     * appended when the item allows it. With no title it falls back to the bare uri. Even an empty
     * result is still passed through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackTitle = "";
                String album = item.album;
                String artist = item.artist;
                String shoutcastTitle = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcastTitle = shoutcastTitle != null && shoutcastTitle.length() > 0;
                
                trackTitle = item.title;
                // The brackets are added only when at least one of the three extras is non-empty,
                // so a title with no extras is left without "()".
                if (hasAlbum || hasArtist || hasShoutcastTitle) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasShoutcastTitle) {
                            trackTitle += ", " + shoutcastTitle;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasShoutcastTitle) {
                            trackTitle += ", " + shoutcastTitle;
                        }
                    } else if (hasShoutcastTitle) {
                        trackTitle += shoutcastTitle;
                    }
                    trackTitle += ")";
                }
                
                // The uri follows a single space. trackTitle already holds the non-empty title
                // here, so the separator is always added.
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
                
                nowPlaying = trackTitle;
            } else if (item.url != null && item.url.length() > 0) {
                nowPlaying = item.url;
            }
        }
        
        return getString(R.string.listening_to, nowPlaying);
    }
    private static boolean enabled = true;
    /**
     * Background colour taken from the toolbar's dominant swatch and painted onto the music
     * controls strip. It stays unset until onToolbarSwatchReady supplies a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with instance state, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it against R.string.no_track to decide
     * whether to blank the title.
     */
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Entry point for setting a sound after write-settings access is known to be granted. The type
     * and index are stored in the pending fields first, because both the rationale dialog and
     * onRequestPermissionsResult read them later. The type itself is used as the permission
     * request code so that the result callback can tell which sound was asked for.
     */
    private void saveWithPermissionCheck(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is deferred behind a
            // dialog. Only its positive button goes on to request the permission, and it reuses
            // the stored pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio249559.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing resets both pending values to
                                        // -1, so a later onActivityResult or permission result
                                        // will not replay the save.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the request goes straight out with the type as its
                // code. The pending fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission request types 1-3 map to ringtone (1), notification (2) and alarm (4) sound types
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;

                case 2:
                    setAsSound(index, 2);
                    break;

                case 3:
                    setAsSound(index, 4);
                    break;
            }

            // The work is done synchronously on this path, so the pending request is cleared at
            // once.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Receives playback broadcasts from AudioService through the LocalBroadcastManager registered
     * in onStart. Every action is ignored while the service is playing some other playlist, so
     * another screen's playback never changes this screen's buttons, time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or is not the exact name of a
                // PlaybackState constant. The service must therefore always send a constant's
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Stopped resets everything to the idle look: the seek bar goes to 0, the time
                    // to "0:00" and the play button is shown. Any pause blinking is stopped and
                    // the time view is left visible so it is not frozen in the hidden phase.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) (findViewById(R.id.seekbar));
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A showing "no track" message is kept. Any other title, such as the name
                        // of the stopped station, is blanked.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the title is taken straight from the service, and the pause
                    // button is shown before audio actually starts.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi refreshes the time and starts the one-second progress
                    // polling. The blinker is stopped because the time should stay steady while
                    // playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blinker, whose runnable flips the time view between
                    // visible and invisible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that the per-row playing indicators
                // drawn by the adapter follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local deliberately shadows the statusText field, and the field is reached
                // through Radio249559.this in the checks below.
                String statusText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" message. A non-empty text that arrives
                // while the service is stopped becomes blank, unless the screen is already showing
                // "no track". This matches the Stopped handler so that a late broadcast does not
                // bring back a stale title.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio249559.this.statusText != null &&
                        !Radio249559.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }

                setTrackTitle(statusText);
            } else if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title line, and a missing message
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

        public AudioServiceReceiver() {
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

        public SetRingtoneReceiver() {
        }
    }

    /**
     * Reacts to the playlist manager's results. The new playlist is never carried in the intent.
     * It is always fetched from Radio249559_PlaylistManager.getLastPlaylist, so the manager must
     * fill that slot before it broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds one that isSameAs this screen's old one. Only then is the
                // service switched to the freshly loaded list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current repeat mode and play order are carried over, because the loaded
                // playlist keeps whatever it was saved with.
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio249559_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // Order matters here. The service reconciles the current index first, then the
                    // adapter shows the new list, then the list is written back so the saved file
                    // matches what is shown.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service was already paused on this playlist, the blinker is
                    // restarted, because no STATE_CHANGED broadcast will arrive for a state that
                    // has not changed.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // When nothing could be loaded, the list is rebuilt from the resource arrays with
                // a fresh expand request.
                reloadPlaylist();
            } else if ("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                // Same hand-over as PLAYLIST_LOADED, but without an explicit save, since
                // reloadPlaylist asks the manager to save after expanding. The refresh spinner is
                // stopped here.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio249559_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI. It stops the spinner that reloadPlaylist
                // started, which would otherwise keep spinning after a failed refresh.
                String statusValue = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_SAVING:
                            
                            break;

                        case ERROR_LOADING:
                            
                            break;

                        case ERROR_EXPANDING:
                            
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
        }
    }

    /**
     * Builds and shows a yes/no style dialog. The same click listener is passed to both a and b,
     * so one switch on `which` covers the positive and negative buttons. The cancel listener
     * covers back-press and tapping outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog =
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        dialog.show();
    }

    /**
     * An initialColor of -1 means no swatch colour, so the text colour of the theme's toolbar
     * style is used instead. If the theme has no toolbar_theme either, currentColor keeps its
     * previous value. tintColor is derived from the same style and stored, but only currentColor
     * is applied to the views below.
     */
    private void applyToolbarColor(int initialColor) {
        if (initialColor != -1) {
            currentColor = initialColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        tintColor = currentColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }

        // Each control is looked up by id and may be missing from the layout, so each one is
        // tinted only when found. SRC_IN keeps an icon's shape but replaces its colour.
        ImageView ctrlPlay = (ImageView) findViewById(R.id.play);

        if (ctrlPlay != null) {
            ctrlPlay.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ctrlPause = (ImageView) findViewById(R.id.pause);

        if (ctrlPause != null) {
            ctrlPause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(currentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(currentColor);
        }

        ImageView ctrlStop = (ImageView) findViewById(R.id.stop);

        if (ctrlStop != null) {
            ctrlStop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Evaluates to "radio_event": "" + "Radio" gives "Radio", which is lower-cased and suffixed
     * with "_event".
     */
    private static String getEventPrefix() {
        return ("" + "Radio").toLowerCase() + "_event";
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a ringtone needs phone service. Each failure ends
     * in a toast. On success the item, the playlist folder and the sound type are handed to
     * SetRingtoneService. soundType must be 1, 2 or 4, because getSoundTypeName throws for
     * anything else on the toast paths.
     */
    private void setAsSound(int index, int soundType) {
        String sdcardState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(index) ?
                                playlist.getItem(index) :
                                null;

                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused and the toast
                    // names the sound type asked for.
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Only the ringtone type (1) is blocked when hasPhoneService reports no phone
                    // service. Notification and alarm sounds are still allowed.
                    if (!hasPhoneService() &&
                            soundType == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // The service is started with startService rather than bound. Its outcome
                    // would come back as SetRingtoneService broadcasts to ringtoneReceiver.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);

                    setIntent.putExtra(
                            "com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM",
                            item
                    );
                    setIntent.putExtra(
                            "com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );
                    setIntent.putExtra(
                            "com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE",
                            soundType
                    );

                    startService(setIntent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the sound-type codes 1, 2 and 4 to their display strings. Any other value throws
     * IllegalArgumentException, so 3 is not valid here even though it is a valid permission type.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Text for the track-info dialog (id 2). It is filled by showTrackInfoDialog or the
     * TrackInfoTask listener, read by onPrepareDialog, and saved and restored so the dialog
     * survives rotation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Compared by hasNewTrackInfo against a stream uri, and saved and restored under the key
     * "LastBad7Html". The key must stay identical in onSaveInstanceState and onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's button and cancel listeners reset
     * it to false.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is used once, either
     * when the service connects or in refreshPlaylistAdapter, and then reset to -1 so it never
     * plays twice.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * The item whose info is being fetched. It is non-null only while dialog 3 and its task are
     * running, and onCreate treats its presence in saved state as "a lookup was in progress".
     */
    AudioItem trackInfoItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * All three receivers register through this manager, so they only get broadcasts sent inside
     * this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareButton = true;
    /**
     * Connection used for the playback service bound in onStart and in playTrackAt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes through ServiceBinder's serviceReference. The checks below
            // allow for it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. An empty service gets this screen's playlist. A
            // service already holding the same playlist has its instance adopted here, so the
            // current index and state shown match what is actually playing, and the adapter is
            // pointed at that instance too.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // A specific autoplay index takes priority over pendingAutoPlay, which plays index
                // 0. Both are cleared so that a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * serviceConnecting blocks a second bindService while the first is still pending. onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    /**
     * When the cache service connects, it opens the shared cache file and then asks for this
     * screen's own cache file to be loaded, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.openCache("audio_cache.dat");
            cacheService.requestLoad("Radio249559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and drops serviceHolder. cacheService itself keeps its
            // reference.
            cacheBound = false;
            serviceHolder = null;
        }
    };
    private boolean cacheBound;

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int invertedColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout controlsLayout = (LinearLayout) (findViewById(R.id.music_controls));

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(invertedColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. The controls are inflated before the buttons are looked up,
        // the RecyclerView and layout manager exist before any playlist is applied, and saved
        // state is restored before choosing the load age, because that choice depends on the
        // restored dialog flags.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249559_activity_title);

        // The music_controls stub is swapped for radio_controls. If inflation returns nothing, the
        // stub is hidden so it takes no space.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);

            View controlsView = musicControls.inflate();

            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and this activity becomes its click
        // listener. onClick then tells the buttons apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) (findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) (findViewById(R.id.stop));
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Many later methods call recyclerView.getAdapter
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // themeColor stays -1 until this point. Later, the share fallback passes it to
        // AppTitles.getTitle.
        if (themeColor == -1) {
            themeColor = AppTitles.getDefaultId(this);
        }

        boolean isGettingTrackInfo = false;

        // Restores the track-info text, the dialog flags, the refresh-spinner flags and the
        // expandable flag. The title line is repainted at once from the saved status text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) (savedInstanceState.getParcelable("GettingTrackInfo"));
            isGettingTrackInfo = trackInfoItem != null;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was asked for. Otherwise the index is played once the service
            // connects or the adapter is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A new load is started only when the manager is idle. This keeps a rotation during a load
        // or expand from starting a second one.
        if (!Radio249559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249559_track_types, R.array.Radio249559_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Loads the saved list if it is no older than one day (24 × 60 × 60 × 1000 =
                // 86,400,000 ms). A max age of 0 is passed instead when the track-info dialog is
                // open or a lookup is in progress.
                loadPlaylistWithMaxAge(!showingTrackInfo && !isGettingTrackInfo ? (24 * 60 * 60 * 1000) : (0));
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays. It uses the same uid that reloadPlaylist gives its builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio249559/radio_playlist_888861_605259_249559";
                builder = builder.withResources(
                        this,
                        R.array.Radio249559_track_files,
                        R.array.Radio249559_track_titles,
                        R.array.Radio249559_track_descriptions,
                        R.array.Radio249559_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, the expandable and refresh flags are recomputed only on a
            // fresh launch. After rotation they were already restored from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249559_track_types, R.array.Radio249559_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand that is still running keeps its spinner across rotation.
            // startRefreshProgress records the request if the menu item does not exist yet.
            if (Radio249559_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation time is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // Colours the controls from the theme straight away, before any toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
        
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Uses the shared static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The text is stored in statusText even when the view cannot be found yet, so saved state and
     * the Stopped checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up lazily. When it is absent the call does nothing, and the text is
     * not remembered anywhere.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Default colours, overwritten by applyToolbarColor whenever a swatch or theme colour is
     * found.
     */
    private int currentColor = -536870913;
    private int tintColor = -536870913;
    private Playlist playlist;
    private ServiceHolder serviceHolder;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Polls the service once a second while playing. A position of -1 shows "0:00". The runnable
     * reposts itself on whichever view is present, and only while isPlaying is true, so pausing or
     * stopping ends the loop on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int secs = audioService.getPosition();

                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setTimeText(TimeFormatter.format(secs));
                    } else {
                        seekBar.setProgress(secs);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int secs = audioService.getPosition();

                    if (secs != -1) {
                        setTimeText(TimeFormatter.format(secs));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * False when there is no service or no playlist. Otherwise it asks whether the service's
     * playlist isSameAs this screen's one. Most UI updates are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is fetched from the service
     * only when trackTitleView is null, which is the case after onStop or playTrackAt clear it, so
     * that a fresh view gets the current text.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();

                    setTrackTitle(title);
                }

                int secs = audioService.getPosition();

                if (secs != -1) {
                    setTimeText(TimeFormatter.format(secs));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second polling loop. progressUpdater keeps reposting itself
                    // for as long as playback continues.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Toggles the elapsed-time view on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time view and sets the flag to true, and the
     * second tick shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it runs posted work on the main thread. Task callbacks use it
     * to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Hands a new playlist to the service while keeping the track that is playing. If the service
     * holds an unrelated list, one that neither matches the current playlist nor isSameAs the new
     * one, the service is left untouched. Otherwise the current item is located in the new list
     * and its index is set. For example, a station that moved from index 4 to 2 is found again by
     * indexOf, or by uri if that fails.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                Playlist.init();

                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = activePlaylist.getCurrentIndex();

                    // The active index is trusted only if it still points at the service's current
                    // item. Otherwise it is searched again, and no current item gives -1, which
                    // isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                // The new list takes over the player state so that savePlaybackPosition records
                // the real state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;

            Intent bindIntent = new Intent(
                    "com.QuariRio.RadioPlayer.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            bindIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so every start-stop cycle registers exactly once.
        if (audioReceiver == null) {
            IntentFilter flt = new IntentFilter();

            flt.addAction("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            flt.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            flt.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            flt.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            flt.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, flt);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter flt = new IntentFilter();

            flt.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            flt.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, flt);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter flt = new IntentFilter();

            flt.addAction("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            flt.addAction("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            flt.addAction("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            flt.addAction("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            flt.addAction("com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, flt);
            }
        }

        // Covers the case where the service stayed bound, for example when no onServiceConnected
        // is coming.
        updatePlaybackUi();
    }

    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is kept
     * in the menu at all. Both are kept in instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * With no menu item yet, only the flag is set, and onCreateOptionsMenu calls this again once
     * refreshItem is assigned.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is always cleared, so a stop that happens before the menu exists cancels the
     * spinner it would otherwise have replayed.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is in progress. onCreate uses its presence to pass a max age
        // of 0 when reloading.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (trackInfoView.findViewById(R.id.scrollview));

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean playlistExpandable;
    private boolean retainingConfig;
    private int lastRotation = -1;

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance. onPause resets the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the current track every time the screen leaves the
        // foreground, and refreshPlaylistAdapter reads the scroll position back.
        savePlaybackPosition();

        retainingConfig = false;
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
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "" + "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio249559_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceConnecting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceConnecting = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next setTrackTitle, updatePlaybackUi or STATE_CHANGED handling
        // look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Applies the repeat mode to the service, to the local playlist and to the player preferences
     * under "REPEAT_MODE", stored as the enum name. commit writes synchronously. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();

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

    /**
     * A toast is created once with empty text and then retargeted with setText. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(
                            this,
                            "",
                            Toast.LENGTH_SHORT
                    );
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The play order is set on both the local playlist and the service's playlist, which may be a
     * different object, then persisted under "PLAYLIST_MODE". It is not sent through the service
     * itself, unlike the repeat mode.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String message) {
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

        SharedPreferences prefs = getPlayerPreferences();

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

    private Playlist.PlayOrder getPlaylistMode() {
        // Returns the stored order, else the playlist's or service's. It seeds new playlist
        // builders and drives the shuffle indicator toggle in onClick.
        String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlayOrder mode = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), in this
     * activity's own preferences as "listIndex". It also saves the playlist's state name and
     * current index when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * A named preferences file, separate from the per-activity store used by getPreferences.
     * Repeat and order settings live here.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the service is playing this playlist, and exactly
        // one of play or pause is visible at a time.
        boolean showPause =
                isPlaying &&
                        isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) (findViewById(R.id.play));
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no request is pending. These are set by saveWithPermissionCheck and
     * requestWriteSettingsPermission, and cleared after a result, a decline or a cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * A missing TelephonyManager counts as having service. Only a phone type of PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            hasService = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasService = true;
        }

        return hasService;
    }

    /**
     * Brings cache entries in line with the files on disk and with playback, in the background.
     * The `radio` field must be set before execute, because every step reads the activity's
     * playlist and services. It returns whether any entry changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249559 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if (currentPlaylist != null && radio.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoDownloadAllowed = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against instead of the current item, so rows here are not tagged as playing.
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    // The loop checks isCancelled on every pass, so onStop's cancel ends a long
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.url;
                        boolean isCurrentItem = item.isSameAs(playingItem);

                        if (radio.cacheService.isDownloaded(itemUri)) {
                            CacheItem entry = radio.cacheService.getCacheItem(itemUri);

                            // An entry marked downloaded loses the mark when storage is
                            // unavailable or its file is gone. An entry in the DOWNLOADED state
                            // without the mark gains it if the file exists, and otherwise falls
                            // back to NONE. Both cases count as a change.
                            if (entry.saved) {
                                if (!(storageAvailable && radio.isCachedFileAvailable(entry.path))) {
                                    radio.cacheService.setSaved(itemUri, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && radio.isCachedFileAvailable(entry.path)) {
                                    radio.cacheService.setSaved(itemUri, true);
                                } else {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = entry.state;

                            // Queued items are started only when auto-download is allowed and the
                            // item is downloadable and not a live stream.
                            if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.type.isLive()) {
                                    radio.cacheService.downloadFile(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The current item gets STREAMING or PLAYING depending on how the service
                        // is playing it, or PAUSED. A stopped service changes nothing.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run, and play-state marks
                    // are left as they are.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.url;

                        if (radio.cacheService.isDownloaded(itemUri)) {
                            CacheItem entry = radio.cacheService.getCacheItem(itemUri);

                            if (entry.saved) {
                                if (!(storageAvailable && radio.isCachedFileAvailable(entry.path))) {
                                    radio.cacheService.setSaved(itemUri, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && radio.isCachedFileAvailable(entry.path)) {
                                    radio.cacheService.setSaved(itemUri, true);
                                } else {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * False when no cache service is held or the name is null or empty. Otherwise it checks the
     * path the cache service builds for that file.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;

    /**
     * True only for a non-null value that differs from lastBadHtml. For example, a uri equal to
     * the stored value gives false, so the Shoutcast lookup is skipped.
     */
    private boolean hasNewTrackInfo(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Called from the Shoutcast lookup's listener. All dialog work is posted to the main-thread
     * handler. The task references are cleared first so that cancelling dialog 3 no longer reaches
     * the finished task.
     */
    void showTrackInfoDialog(final AudioItem actualItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that exact object means
                    // "no info".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Example: station "Jazz" with song "Tune" gives "Jazz", two line
                        // separators, then "Tune". With no song title, only the station title is
                        // shown.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = actualItem.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = actualItem.title;
                        }

                        // One line each for online or offline (status != 0 means online), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // joined by the platform line separator.
                        trackInfoShoutcast =
                                getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                streamInfo.currentListeners,
                                                streamInfo.uniqueListeners
                                        ) + separator +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners
                                        ) + separator +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                streamInfo.maxListeners
                                        ) + separator +
                                        getString(
                                                R.string.metadata_bitrate,
                                                streamInfo.bitrate
                                        );
                    } else {
                        trackInfoTitle = actualItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams supply no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = actualItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Shows dialog 2. onPrepareDialog fills it from the fields set above, so they
                    // must be assigned before this call.
                    showDialog(2);
                    hasNewTrackInfo(actualItem.url);
                }
            });
        }
    }

    /**
     * Asks the manager service to load "Radio249559_playlist.json", allowing a saved copy no older
     * than maxAgeMillis. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.action.LOAD",
                null,
                Radio249559.this,
                Radio249559_PlaylistManager.class
        );

        loadIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249559_playlist.json");
        loadIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null whenever there is no menu yet or the refresh action was removed. The spinner methods
     * check for this.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int themeColor = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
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

            // Saves the scroll position before the list is rebuilt, then starts an expand, which
            // also starts the spinner.
            case R.id.refresh:
                
                savePlaybackPosition();
                reloadPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();

                handled = true;
                break;

            // Prefers the service's now-playing text when it has a track, and appends the current
            // item's uri when sharing it is allowed. Otherwise it describes this playlist's
            // current item. If that is still empty, the app title is used.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(
                                R.string.listening_to,
                                trackTitle
                        );
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += item2.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(
                            R.string.listening_to,
                            AppTitles.getTitle(this, themeColor)
                    );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as a service intent using the service's own stop action and class,
                // not called directly.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Fills the manager's static slot with an empty playlist that has the same uid, order and
     * repeat settings, and then asks for an EXPAND. The resource array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING travel as extras. The application context keeps the request tied to the
     * app rather than to this activity.
     */
    private void reloadPlaylist() {
        Intent reloadIntent = new Intent(
                "com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio249559_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio249559/radio_playlist_888861_605259_249559";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio249559_PlaylistManager.setLastPlaylist(builder.build());

        reloadIntent.putExtra(
                "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249559_track_files
        );
        reloadIntent.putExtra(
                "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249559_track_titles
        );
        reloadIntent.putExtra(
                "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249559_track_descriptions
        );
        reloadIntent.putExtra(
                "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249559_track_types
        );
        reloadIntent.putExtra(
                "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
                "Radio249559_playlist.json"
        );
        reloadIntent.putExtra(
                "com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(reloadIntent);
        startRefreshProgress();
    }

    /**
     * The current playlist is put in the static slot before the SAVE request is started, the same
     * pattern reloadPlaylist uses.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.QuariRio.RadioPlayer.Radio249559.PlaylistManager.action.SAVE",
                null,
                Radio249559.this,
                Radio249559_PlaylistManager.class
        );

        saveIntent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249559_playlist.json");
        Radio249559_PlaylistManager.setLastPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps in the new playlist, then scrolls back to
     * the saved "listIndex". Autoplay starts only when the service is stopped, or paused on a
     * different playlist, so it never interrupts playback that is already going.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_radio249559
                        )
                );
            } else {
                AudioListAdapter audioAdapter = (AudioListAdapter) adapter;

                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaying)) {
                        playTrackAt(autoPlayTrack);
                    }

                    // The autoplay index is used up even when playback was not started, so it is
                    // never retried.
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaying)) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing pending, pendingAutoPlay is left untouched.
                    return;
                }

                pendingAutoPlay = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. Before API 23 the pending save is
        // retried unconditionally. From API 23 it is retried only if write access is now granted,
        // and otherwise the request is dropped.
        if (requestCode == 50) {
            if (android.os.Build.VERSION.SDK_INT < 23) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    saveWithPermissionCheck(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        saveWithPermissionCheck(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * From API level M the platform's canWrite check is used. Older versions need no runtime
     * grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request and explains it in a dialog. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks up
     * from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface
                                    .BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                writeSettingsIntent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                                startActivityForResult(writeSettingsIntent, 50);

                                break;

                            case DialogInterface
                                    .BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private AudioCacheService cacheService;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the index on the playlist first, then fetches the row from the adapter. Nothing plays
     * without both an adapter item and a service. trackTitleView is cleared so the next
     * updatePlaybackUi fetches the new title. If the service is not bound, it is bound with the
     * play intent and the UI update is left to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                audioAdapter != null ?
                        (AudioItem) audioAdapter.getItem(index) :
                        null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);

            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceConnecting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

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

            // The ringtone entry also needs phone service, matching the check in setAsSound.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventPrefix();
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
            // When the service is on this playlist it moves tracks itself. Otherwise only the
            // local index moves and the rows are redrawn, with no playback started.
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
        } else if (id == R.id.next) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Each tap flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (currentMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);

                if (selected != null) {
                    selected.type.isLive();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            // Write-settings access is checked first. If it is missing, the user is sent to the
            // system screen. If it is present, the storage permission step follows.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermissionCheck(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermissionCheck(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermissionCheck(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null) {
                            String shareMessage = buildNowPlayingText(selected);

                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Builds a PendingIntent that will start AudioService with this track, the
                // playlist id, the manager prefix, the title and a nested PendingIntent to reload
                // the playlist JSON. Each PendingIntent gets its own IdGenerator.next() code,
                // because the platform treats intents that differ only in extras as the same
                // PendingIntent.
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
                                Radio249559_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio249559_PlaylistManager.createLoadIntent(this, "Radio249559_playlist.json");

                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download starts directly. Otherwise the
                        // same request is sent as a DOWNLOAD intent carrying the autoplay
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(selected.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);

                    // Download only, without autoplay. Live streams and non-downloadable items are
                    // skipped.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selected.url);
                        } else {
                            Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service, and there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the service's current track on this same
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // The current track is stopped before its saved position is reset to 0. Other
                    // rows just have their position reset when a cache service is held.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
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

            case 19:
                // Deletes the cached file directly, or through a DELETE intent to
                // AudioCacheService when none is bound.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selected.url);
                        } else {
                            Intent deleteIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selected.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next showDialog(3) builds a fresh one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                            // Scrolling is posted so it runs after the dialog has laid out its new
                            // text. Otherwise the saved offset would be clamped against the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // Starts the lookup for the item chosen from the menu. Live streams fetch Shoutcast
            // info only when hasNewTrackInfo accepts their uri, and otherwise show the dialog with
            // empty info. Assets are read through an AssetFileDescriptor, and every other item is
            // looked up by url. Each path returns at once, and the task's listener later replaces
            // dialog 3 with dialog 2.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewTrackInfo(item.url)) {
                        trackInfoItem = item;

                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio249559StreamInfoCallback(this, item));

                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }

                    showTrackInfoDialog(item, StreamInfo.empty());
                    return;
                }

                trackInfoItem = item;

                // Runs when a lookup finishes. It clears the task references and removes the
                // progress dialog before filling the fields and showing dialog 2.
                TrackInfoListener listener = new Radio249559TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    trackInfoTask = assetTask;

                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item uri. For example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3", while an empty folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A failed open clears the lookup state and falls back to the item's own
                        // title and description through a posted runnable, so the dialogs change
                        // after showDialog has returned.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Radio249559TrackInfoFallback(this, item));
                        }

                        return;
                    }
                }

                RemoteInfoTask urlTask = new RemoteInfoTask(listener);

                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }

            // With no item to look up, the progress dialog is removed and the failure told, again
            // posted so it runs after the current showDialog call.
            if (handler != null) {
                handler.post(new Radio249559TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareButton) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio249559_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

}
