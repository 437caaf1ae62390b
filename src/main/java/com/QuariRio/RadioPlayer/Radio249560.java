/*
 * Runs a list screen of radio stations: it obtains a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by starting it with play, pause, stop, previous and next intents.
 * onStart binds the service and registers three local broadcast receivers, and onStop undoes each
 * step, so playback state reaches the screen through the connection callback and through
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR broadcasts. When the
 * playlist is expandable, a playlist manager service loads, expands or saves it in the background.
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then hand the new list to the service and the
 * adapter. Context menu entries open a track info dialog filled by background tasks, set a track
 * as ringtone, notification or alarm sound after permission checks, or share text. Shuffle and
 * repeat choices are written to shared preferences and copied onto both the local playlist and the
 * service's playlist.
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

public class Radio249560 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * One checker shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These three receivers are non-null only while registered: onStart creates and registers each
     * one when its field is null, and onStop unregisters it and nulls the field, so a second
     * onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy, so every use first
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * Set only in cacheConnection's callback; while it is null, cache actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop; its doInBackground reads this activity's playlist and both
     * services.
     */
    private CacheSyncTask cacheTask;
    private TextView titleText;
    private TextView timeText;
    /**
     * Drives the blinking of the time text while the service is paused on this screen's playlist;
     * startBlinking and stopBlinking are its only callers.
     */
    private BlinkController blinkHelper;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it under StatusText.
     */
    private String statusText;
    /**
     * URL that isNewBadHtml compares against: a live item whose URL equals it skips the stream
     * info fetch, and the dialog opens at once with empty stream info. Saved and restored under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is parcelled in
     * onSaveInstanceState, so after recreation onCreate knows a fetch was in flight and
     * onPrepareDialog can start it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the info dialog; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * List shown in the RecyclerView. It is built from resources in onCreate, or replaced by the
     * playlist manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and may be swapped for the
     * service's own instance when the service connects.
     */
    private Playlist playlist;
    /**
     * True when the list comes through the playlist manager service rather than straight from the
     * resource arrays; it decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshNeeded;
    /**
     * Refresh item whose action view serves as the spinner; null until the menu is built or when
     * refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner was requested while no menu item existed yet; onCreateOptionsMenu sees
     * it and expands the item once the item is created.
     */
    private boolean progressActive;
    private boolean resumedFromRetain;
    /**
     * Auto-play requests: autoPlayTrack is an index from the launch intent, or -1 for none, and
     * autoPlayPending asks for track 0. Either is consumed once, by onServiceConnected or by
     * updateAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    /**
     * State of the info dialog (id 2): whether it is open, plus the texts it shows and its scroll
     * offset. All of it is saved and restored so the dialog comes back with the same content after
     * recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    int trackInfoScrollY;
    int appNameResId;
    /**
     * Ringtone action waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track
     * index it applies to; -1 in both fields means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Colours from onToolbarSwatchReady and applyToolbarColor; only normalColor is applied to the
     * controls.
     */
    private int toolbarColor;
    private int normalColor;
    private int activeColor;
    /**
     * serviceBound is true between onServiceConnected and unbind; serviceBinding marks a bind
     * already requested, so onStart does not bind again while one is in flight.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the context menu entries; the three ringtone kinds start disabled and sharing
     * enabled, and onCreateContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareAvailable;
    /**
     * Blink phase: true means the next tick makes the time text visible again.
     */
    private boolean titleVisible;
    private ServiceHolder statusHelper;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that
     * constructed it.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Connection callbacks for the audio and cache services, built in the constructor because they
     * capture this activity.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Self-reposting once-a-second position refresher; see the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Sets the initial state, where -1 in the int fields means none, and builds the two service
     * connections, the blink callback and the position updater that capture this activity.
     */
    public Radio249560()
    {
        this.appNameResId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start at the same fixed value until applyToolbarColor replaces them.
        this.normalColor = -536870913;
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareAvailable = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Runs after bindService from onStart or playTrack succeeds; it adopts or seeds the
        // service's playlist and performs any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName service, final IBinder binder)
            {
                // The binder carries a reference to the service; get() may give null, and the
                // checks below skip all playlist work in that case.
                Radio249560.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Radio249560.this.serviceBound = true;
                Radio249560.isTimeDisplayed();
                Radio249560.this.updatePlaybackUi();
                // A service paused on this screen's list makes the time text blink at once,
                // without waiting for a state broadcast.
                if (Radio249560.this.audioService != null && Radio249560.this.isPlayingThisPlaylist() && Radio249560.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    Radio249560.this.startBlinking();
                }
                // A service list that is non-empty and isSameAs ours replaces the local instance,
                // so the screen and the service share one object along with its current index and
                // state. A missing or empty service list is seeded with ours instead.
                if (Radio249560.this.playlist != null && Radio249560.this.audioService != null)
                {
                    final Playlist servicePlaylist = Radio249560.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (Radio249560.this.playlist.isSameAs(servicePlaylist))
                        {
                            Radio249560.this.playlist = servicePlaylist;
                            Radio249560.this.audioService.playerType = 3;
                            Radio249560.this.audioService.setAutoStart(Radio249560.isCacheEnabled());
                            Radio249560.isCacheEnabled();
                            final AudioListAdapter audioListAdapter = (AudioListAdapter)Radio249560.this.recyclerView.getAdapter();
                            if (audioListAdapter != null)
                            {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service has no usable list, so it receives this screen's playlist
                        // before any auto-play below.
                        Radio249560.this.audioService.setPlaylist(Radio249560.this.playlist);
                        Radio249560.this.audioService.playerType = 3;
                        Radio249560.this.audioService.setAutoStart(Radio249560.isCacheEnabled());
                    }
                    Radio249560.isCacheEnabled();
                    // An index from the launch intent wins over a plain auto-play, which starts at
                    // track 0; both flags are then cleared so the request runs only once even if
                    // the service reconnects.
                    if (Radio249560.this.autoPlayTrack >= 0)
                    {
                        Radio249560.this.playTrack(Radio249560.this.autoPlayTrack);
                        Radio249560.this.autoPlayTrack = -1;
                        Radio249560.this.autoPlayPending = false;
                    }
                    else if (Radio249560.this.autoPlayPending)
                    {
                        Radio249560.this.playTrack(0);
                        Radio249560.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName service)
            {
                // Only the flag changes; audioService keeps its last reference until onDestroy.
                Radio249560.this.serviceBound = false;
            }
        };
        // Opens the cache file and asks for the per-screen cache to be loaded when the cache
        // service connects; on disconnect it clears the bound flag and statusHelper.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName service, final IBinder binder)
            {
                Radio249560.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Radio249560.this.cacheBound = true;
                Radio249560.this.audioCacheService.openCache("audio_cache.dat");
                Radio249560.this.audioCacheService.requestLoad("Radio249560_cache.dat");
                Radio249560.isCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName service)
            {
                Radio249560.this.cacheBound = false;
                Radio249560.this.statusHelper = null;
                Radio249560.isCacheEnabled();
            }
        };
        // Each tick flips timeText between VISIBLE (0) and INVISIBLE (4), using titleVisible for
        // the next phase, so two ticks make one full blink. With no time view, nothing happens.
        this.blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run()
            {
                if (Radio249560.this.timeText != null)
                {
                    TextView textView;
                    int visibility;
                    if (Radio249560.this.titleVisible)
                    {
                        textView = Radio249560.this.timeText;
                        visibility = 0;
                    }
                    else
                    {
                        textView = Radio249560.this.timeText;
                        visibility = 4;
                    }
                    textView.setVisibility(visibility);
                    Radio249560.this.titleVisible = !Radio249560.this.titleVisible;
                }
            }
        });
        // Shows the service position once a second. It posts itself again only while isPlaying is
        // true, so a pause or stop ends the loop with no explicit cancel. With a seek bar it moves
        // the bar too, and the repost goes through the bar instead of the time text.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                if (Radio249560.this.audioService != null)
                {
                    if (Radio249560.this.seekBar == null)
                    {
                        Radio249560.isTimeDisplayed();
                        final int position = Radio249560.this.audioService.getPosition();
                        // getPosition returns -1 when there is no position, and the text then
                        // shows 0:00 instead of a formatted time.
                        if (position != -1)
                        {
                            Radio249560.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            Radio249560.this.setCurrentTimeText("0:00");
                        }
                        if (Radio249560.this.audioService.isPlaying())
                        {
                            Radio249560.this.timeText.postDelayed(Radio249560.this.progressUpdater, 1000L);
                        }
                    }
                    else
                    {
                        // Same as above, but the seek bar is set to the raw position first,
                        // including -1.
                        final int position = Radio249560.this.audioService.getPosition();
                        Radio249560.this.seekBar.setProgress(position);
                        if (position != -1)
                        {
                            Radio249560.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            Radio249560.this.setCurrentTimeText("0:00");
                        }
                        if (Radio249560.this.audioService.isPlaying())
                        {
                            Radio249560.this.seekBar.postDelayed(Radio249560.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Fixed feature switches of this radio screen.
    private static boolean isTimeDisplayed() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    /**
     * Builds share text for an item. The title comes first, followed by the non-empty artist,
     * album and year in parentheses, then the URL when the item is shareable. Example: title
     * "Jazz", no artist, album "Live", year "1999" gives "Jazz (Live, 1999)". With no title the
     * URL alone is used, and a null item gives empty text.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one detail exists, so a bare title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A space goes between title and URL only when the title is non-empty; items that
                // are not shareable get the title alone.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Every result goes through the listening_to format string, the empty case included.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * A textColor of -1 means no colour was given, and the toolbar theme's text colour is used
     * when the theme attribute resolves. activeColor starts equal to normalColor and becomes the
     * theme's tint when one exists. Only normalColor is applied, to the play, pause and stop icons
     * and to the title and time texts; any view may be missing.
     */
    private void applyToolbarColor(final int textColor) {
        if (textColor != -1) {
            this.normalColor = textColor;
        }
        else {
            final int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        this.activeColor = this.normalColor;
        final int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr), this.normalColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and paints it entirely in the given colour.
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.normalColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.normalColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream info. Artist, album and year are
     * always emptied here, so the info dialog hides those rows, and the description always comes
     * from the item.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        String shoutcastText;
        // The instance returned by StreamInfo.empty() is compared by identity and, like null,
        // means no stream info: the dialog then shows the item title only and an empty stream
        // section.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // The current song title goes under the item title after a blank line, and only when it is
            // non-empty.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * path the cache service resolves for it.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service holds
     * a list that does not match the current local one but isSameAs newPlaylist, the current index
     * is found again: the service list's own index when it still points at the playing item,
     * otherwise the playing item looked up in newPlaylist by item and then by URL.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // A service list that matches neither the current local list nor the new one ends
                // the method: the service keeps its own list and gets nothing.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 2 but its item 2 is no longer the
                    // playing item, so the playing item is searched in newPlaylist and its index
                    // there is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, such as -1 when the playing item
                    // is missing from it, leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a list, its playback state is copied onto the new list
                // so rows can show it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Stops the blink and forces the time text back to VISIBLE, since the blink may have stopped
     * in its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.timeText != null) {
            this.blinkHelper.stop();
            this.timeText.setVisibility(0);
        }
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Looks up the seek bar lazily, since the layout may have none; the time text is reset to 0:00
     * in every case.
     */
    void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Types 1, 2 and 4 map to the ringtone, notification sound and alarm sound labels; any other
     * value throws IllegalArgumentException. Request code 3 in handleRingtoneAction is turned into
     * type 4 before it reaches here.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
        }
        return this.getString(nameResId);
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the file name is fixed, so any screen opening this same
     * name shares these values.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a device with no phone radio gives
     * false; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, false for null or for the same URL.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Whether the service's list isSameAs this screen's list; false with no service or no
     * playlist. Most UI updates and every AudioServiceReceiver broadcast are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis as the
     * allowed age. onCreate passes 0 when the info dialog was open or being fetched and one day
     * (86,400,000 ms) otherwise; onRestart always passes one day. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        final Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.action.LOAD", null, this, Radio249560_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249560_playlist.json");
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Looks up the time view lazily; without one the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(text);
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it is kept for instance state
     * even when the layout has no title view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleText == null) {
            this.titleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(statusText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument (-1 for the
     * positive button, -2 for the negative one); dismissing the dialog goes to onCancelListener
     * instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused so rapid messages replace its text instead of queueing; null or empty
     * text shows nothing.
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
     * Ends an info fetch: the task and pending item are cleared at once, then a runnable on the
     * handler swaps the progress dialog (3) for the info dialog (2) with its scroll reset to the
     * top. onPrepareDialog also calls it directly for live items whose URL equals lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog so the next request builds a fresh
                    // one rather than reusing it.
                    Radio249560.this.removeDialog(3);
                    Radio249560.this.fillTrackInfo(item, streamInfo);
                    Radio249560.this.trackInfoScrollY = 0;
                    Radio249560.this.trackInfoShowing = true;
                    // showDialog(2) leads to onPrepareDialog with id 2, which copies the fields
                    // into the view only when trackInfoShowing is true, so fillTrackInfo and the
                    // flag must come first.
                    Radio249560.this.showDialog(2);
                    Radio249560.this.isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the order on both the local and the service playlists and stores its enum name under
     * PLAYLIST_MODE, where getShuffleMode reads it back first; a non-empty message is toasted.
     */
    private void setShuffleMode(final Playlist.PlayOrder playOrder, final String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // commit writes synchronously, so a getShuffleMode right after this call already
                // sees the new value.
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local list through its field; the
     * enum name is stored under REPEAT_MODE and a non-empty message is toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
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
     * Exactly one of play and pause is visible. Pause shows, with play GONE (8), only when playing
     * is true and the service is on this screen's list; otherwise play is visible (0) and pause is
     * gone.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = true;
        if (!playing || !this.isPlayingThisPlaylist()) {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio249560_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The stored order, else the playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        final String stored = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Enum valueOf throws IllegalArgumentException if the stored string is not a PlayOrder
        // name; no stored value goes on to the fallbacks below.
        Playlist.PlayOrder playOrder = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
        if (playOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Second step of setting a sound, after the write-settings check: it ensures storage write
     * permission, then calls setRingtoneFromTrack with the type for the request code (1 to 1, 2 to
     * 2, 3 to 4). The pending fields hold the request while a dialog or system prompt is up;
     * onRequestPermissionsResult finishes it there.
     */
    private void handleRingtoneAction(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; any
        // other value starts the request flow.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a rationale, a dialog explains first. OK then requests the
            // permission with the stored code, and Cancel or dismiss drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Radio249560.this.pendingPermissionRequest = -1;
                                Radio249560.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case -1: {
                                // The request code is the action code, so
                                // onRequestPermissionsResult can pick the sound type from it
                                // without another lookup.
                                ActivityCompat.requestPermissions(Radio249560.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio249560.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Radio249560.this.pendingPermissionRequest = -1;
                                Radio249560.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio249560.this.pendingPermissionRequest = -1;
                        Radio249560.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown directly, and its result also
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setRingtoneFromTrack(trackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtoneFromTrack(trackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtoneFromTrack(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared after the direct run, so a later onActivityResult or permission result cannot
        // repeat the action.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio249560.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed and an action is pending, the flow resumes at the storage permission step; if
     * not, the pending action is dropped. Every result still goes to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.handleRingtoneAction(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play first hands this screen's playlist to the service, so pressing play always
            // switches the service to this list, then starts it at the list's current index, or 0
            // with no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // Actions and the target class come from the running service object, so the
                    // intent reaches the same service class that is bound.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, it skips tracks; otherwise only the local cursor
                // moves and the list is redrawn to show the new current row. With no playlist, an
                // error toast is shown.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same rule as previous: the local cursor moves with reason MANUAL when the
                // service is on another list.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so a tap from it turns shuffle
                // off.
                if (this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing playlist
                // treated as OFF.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu, and the group id names the
     * action. Group 6 opens track info; 1 to 3 set ringtone, notification or alarm sound; 4
     * shares; 11 to 19 download, cancel, play, pause, stop, reset progress or delete. Any item
     * with an id other than -1 ends up returning true, handled or not.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // An item with no id (-1) is passed to the base class.
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                outer: switch (groupId) {
                    case 1: {
                        // Sound actions check write-settings first and go on to
                        // handleRingtoneAction, or open the settings flow; a disabled switch
                        // breaks out and still returns true.
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleRingtoneAction(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleRingtoneAction(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleRingtoneAction(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        // Sharing builds the same text as the share menu item from this row's
                        // track; a missing playlist or track gives an error toast and no intent.
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                final AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    final String text = this.buildNowPlayingText(track);
                                    // The fallback share text names the app title resolved from
                                    // appNameResId.
                                    final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.appNameResId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        // Inside this inner switch, a plain break continues to the analytics calls
                        // and return true below it, while break outer skips them and falls through
                        // to the final return true.
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem track = this.playlist.getItem(itemId);
                                    // Download then play, only for downloadable tracks that are
                                    // not live. The play intent carries the track index, playlist
                                    // id, playlist manager prefix, title and a pending load
                                    // intent, and is wrapped in a PendingIntent that goes with the
                                    // download request as its autoplay intent.
                                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                        // A fresh request code for each PendingIntent keeps it
                                        // from being matched to an earlier one for a different
                                        // track, since extras do not count when PendingIntents are
                                        // compared.
                                        final int requestCode = IdGenerator.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = track.title;
                                        final Intent playIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX", Radio249560_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Radio249560_PlaylistManager.createLoadIntent(this, "Radio249560_playlist.json");
                                        // The nested load intent lets whatever runs the play
                                        // intent load this screen's saved JSON playlist.
                                        playIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the download is asked for with a DOWNLOAD intent to
                                            // AudioCacheService that has AUTOPLAY set.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(track.url, false, true, playPendingIntent);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", track.url);
                                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // getService gave null, so nothing is started and an error
                                        // is toasted.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Download only: the same eligibility as above, with AUTOPLAY false
                            // and no play intent.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(track.url);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", track.url);
                                        downloadIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Cancelling needs the bound cache service; otherwise nothing happens
                            // and true is still returned.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        this.audioCacheService.cancelDownload(track.url);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Both groups simply play the row's track.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause acts only when the row is the service's current track on this
                            // same list; autoStart is turned off before the pause intent is sent.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            // Resets the stored progress of the row's track to 0; if it is the
                            // service's current track, playback is first stopped directly on the
                            // service. The list is redrawn only when something changed.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getItemUrl(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getItemUrl(itemId), 0);
                                        changed = true;
                                    }
                                    // With no adapter, the method falls through to the final
                                    // return true without a redraw.
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            // Deletes the cached copy through the bound service, or with a DELETE
                            // intent when the service is not bound.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(track.url);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", track.url);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Unknown groups go to the base class, which decides the result.
                            default: {
                                return super.onContextItemSelected(item);
                            }
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLive();
                    this.pendingTrackItem = track;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and the list, restores the dialog and status state, then gets the
     * playlist. An expandable list goes through the playlist manager service and arrives later by
     * broadcast; otherwise the list is built at once from resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio249560_activity_title);
        // The control row is inflated from a stub. Inflated id -1 (View.NO_ID) keeps the root id
        // declared in radio_controls, and a null result hides the stub.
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip re-measuring itself.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppTitles.getDefaultId(this);
        }
        boolean trackInfoPending;
        // A parcelled pending item means a fetch was in flight, which counts as pending info;
        // either that or an open dialog makes the load below use maxAge 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is pushed into the view at once, before any service update.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; otherwise it is consumed by onServiceConnected or
            // updateAdapter, whichever sees the service first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With no manager job running, the source is decided now. Otherwise the running job's
        // broadcast will deliver the list, and only the flags and the refresh spinner are restored
        // here.
        if (!Radio249560_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249560_track_types, R.array.Radio249560_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                // Example: a first launch with no dialog passes 86,400,000 ms; recreation with the
                // info dialog open passes 0.
                if (!this.trackInfoShowing && !trackInfoPending) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // Fixed list: built from four parallel resource arrays (files, titles,
                // descriptions, types), with the stored shuffle order, repeat OFF and the class
                // name as id. expandPlaylist uses the same path, id and modes.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio249560/radio_playlist_888861_605259_249560";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Radio249560_track_files, R.array.Radio249560_track_titles, R.array.Radio249560_track_descriptions, R.array.Radio249560_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateAdapter();
            }
        }
        else {
            // Without a bundle there are no restored flags, so expandability is worked out again,
            // and refresh is shown exactly when the list is expandable.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249560_track_types, R.array.Radio249560_track_files));
            }
            // An expansion still running gets its spinner back, either now or when the menu is
            // built.
            if (Radio249560_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Rotation is read once, from the default display at creation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch colour yet, so the controls take the toolbar theme's text colour.
        this.applyToolbarColor(-1);
    }

    /**
     * Id 3 is an indeterminate progress dialog shown while info is fetched; cancelling it cancels
     * the task and removes the dialog. Id 2 is the info dialog, whose inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Closing it by OK or
     * cancel clears trackInfoShowing, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no task running, cancelling only closes the dialog and the pending
                        // item stays set.
                        if (Radio249560.this.trackInfoTask != null) {
                            Radio249560.this.trackInfoTask.cancel(true);
                            Radio249560.this.trackInfoTask = null;
                            Radio249560.this.pendingTrackItem = null;
                            Radio249560.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
            case 2: {
                // The view is inflated once for each created dialog; onPrepareDialog fills it
                // every time it is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio249560.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio249560.this.trackInfoShowing = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Share is shown always as an action (2 is SHOW_AS_ACTION_ALWAYS) with its icon when
     * shareAvailable, and removed otherwise. Refresh is kept only when refreshNeeded, and a
     * spinner requested earlier (progressActive) is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareAvailable) {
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
        // Keeping the item reference lets updateRefreshAction and stopRefreshAnimation expand and
        // collapse its action view later.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.updateRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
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
     * Menu items are handled here first; items left unhandled go to the base class.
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
            case R.id.refresh: {
                // Refresh saves the scroll and playback state, then asks the manager to expand the
                // list again from the resource arrays; the spinner starts inside expandPlaylist.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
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
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds the current URL when the item is shareable. Without a service track, the
                // playlist's current item is used. Example: text "Song" and a shareable URL gives
                // listening_to("Song") followed by a space and the URL.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Only reached when the list has a current index; buildNowPlayingText formats
                    // that item.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to the app title.
                final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.appNameResId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The order is set, but handled stays false, so the base class also receives these
                // two items.
                this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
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
        // The base class result decides for unhandled items.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll row and playback state whenever the screen leaves the foreground;
     * updateAdapter scrolls back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.resumedFromRetain = false;
    }

    /**
     * Id 3 starts the right fetch for pendingTrackItem: stream info for live items, asset tags for
     * bundled files, and remote info for everything else. Id 2 copies the stored fields into the
     * dialog view, hiding each heading, divider and text group whose value is empty.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // Live items fetch stream info by URL unless the URL equals lastBadHtml; in
                    // that case empty info is shown at once and no request is made.
                    if (pendingTrackItem.type.isLive()) {
                        if (this.isNewBadHtml(pendingTrackItem.url)) {
                            this.pendingTrackItem = pendingTrackItem;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio249560StreamInfoCallback(this, pendingTrackItem));
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pendingTrackItem.url });
                            return;
                        }
                        this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoListener listener = new Radio249560TrackInfoCallback(this, pendingTrackItem);
                    // Asset items open from the app assets, under the playlist folder when it is
                    // set: folder "radio" and URL "a.mp3" give "radio/a.mp3".
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String url = pendingTrackItem.url;
                            final String folder = this.playlist.folder;
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException ex) {
                            // The asset could not be opened: the task and pending item are cleared
                            // and the fallback is posted to the handler.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                // The dialog falls back to the item's own title and description.
                                this.handler.post(new Radio249560TrackInfoFallback(this, pendingTrackItem));
                            }
                            return;
                        }
                    }
                    // Any other item has its info fetched from its URL in the background; the
                    // listener receives the result.
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    this.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { pendingTrackItem.url });
                    return;
                }
                // With no pending item, an error runnable is posted instead of starting a fetch.
                if (this.handler != null) {
                    this.handler.post(new Radio249560TrackInfoError(this));
                }
            }
        }
        else if (this.trackInfoShowing && this.trackInfoView != null) {
            // Only an open dialog with an inflated view is filled; the texts come from
            // fillTrackInfo or from restored instance state.
            final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String text;
                // An empty or missing title shows the track_has_no_title string.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleView.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section shows (0) only with non-empty text and is otherwise GONE (8), which
            // removes its space; artist, album, year, stream info and description all follow this
            // pattern.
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
                    descriptionText.setVisibility(0);
                    // The saved offset is applied in a runnable queued on the scroll view, so it
                    // runs after the current layout pass rather than before the content has a
                    // height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, Radio249560.this.trackInfoScrollY);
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleRingtoneAction and map to sound types 1, 2 and 4. A
     * result of 0 (PERMISSION_GRANTED) runs the pending action, an empty grantResults counts as
     * denied, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
        }
        // Clearing here also covers request codes from other features that went to the base class.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Returning from stopped: for an expandable list, status EXPANDED runs expansion again and
     * status SAVED reloads the saved list with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio249560_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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

    /**
     * Set when the instance is retained across a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog is open; otherwise TrackInfoScrollY is not written, and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds the service unless bound or binding, registers the
     * three receivers with the local broadcast manager, and refreshes the controls. That refresh
     * only does something if the service object is still known from an earlier bind.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not already running; the START action
            // and player type go with the bind intent.
            final Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // A local broadcast manager only delivers broadcasts sent inside this app process.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops cached views and the spinner.
     * onStart reverses each step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio249560_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding happens only after a connection; both binding flags reset so the next onStart
        // binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulling titleText makes the next updatePlaybackUi set the title from the service again,
        // since it only does so while the view is not cached.
        this.titleText = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 means no colour, leaving the control row background unchanged; the text
     * colour always passes through applyToolbarColor, where -1 picks the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, with 0 when none is
     * (findFirstCompletelyVisibleItemPosition gives -1), for updateAdapter to scroll back to. The
     * playlist's state name and current index go into the same activity preferences. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call or hands it the new playlist, then scrolls to the
     * saved row and, if the service is known, performs at most one pending auto-play. With no
     * RecyclerView, it does nothing.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and kept, so later playlists only replace its data.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio249560));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls to the row saved by savePlaybackState, or the top when none is stored.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service object, auto-play stays pending for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play starts only if the service is idle or preparing, or is paused on some other
                // list. This way it does not interrupt playback the user chose.
                if (this.audioService.isStopped() || this.audioService.isPreparing() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested index is cleared even when playback was not started, so it is
                // tried only once.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPreparing() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position for onContextItemSelected, and its group id names
     * the action. The info entry needs an item at that row, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the local cursor, then, when the adapter has an item at that index and the service is
     * known, hands over the playlist and sends PLAY with the index, with autoStart off. If not
     * bound, it binds with the same intent and the UI update waits for onServiceConnected;
     * otherwise the controls refresh now.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        // An index the adapter has no item for, or a missing service, leaves only the cursor
        // moved.
        if ((adapter != null ? (AudioItem)adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the new track's title
            // from the service.
            this.titleText = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * The list is handed over through the manager's static current-playlist slot before the SAVE
     * intent starts, and the file name matches the one loadPlaylistIfStale reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.action.SAVE", null, this, Radio249560_PlaylistManager.class);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249560_playlist.json");
        Radio249560_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Builds a playlist with the same path, id, order and repeat as onCreate's fixed list but
     * without the resource arrays, and passes the array ids in the intent instead.
     * SAVE_AFTER_EXPANDING asks the manager to write the result. The outcome comes back as
     * PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING, either of which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio249560_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio249560/radio_playlist_888861_605259_249560";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playOrder = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio249560_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249560_track_files);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249560_track_titles);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249560_track_descriptions);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249560_track_types);
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249560_playlist.json");
        intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    /**
     * Records the pending action and explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, whose result lands in onActivityResult;
     * Cancel or dismiss clears the pending action.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionTrack) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio249560.this.pendingPermissionRequest = -1;
                        Radio249560.this.pendingPermissionTrack = -1;
                        return;
                    }
                    // -1 is the positive button; the result of the settings screen returns through
                    // startActivityForResult.
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
                        Radio249560.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio249560.this.pendingPermissionRequest = -1;
                        Radio249560.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio249560.this.pendingPermissionRequest = -1;
                Radio249560.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and a phone radio for type 1. Each failure toasts and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone itself needs a phone radio; notification and alarm sounds go ahead on
        // devices without one.
        if (!this.hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The folder lets the service locate the item's file the way onPrepareDialog builds asset
        // paths.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Acts only when the service is on this screen's list. The title is taken from the service
     * only while no title view is cached. The time shows the position or 0:00, the once-a-second
     * updater starts if playing, and the play and pause buttons follow the playing state.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // setTrackTitle caches the view, so later calls keep the title that broadcasts
                // set.
                if (this.titleText == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setCurrentTimeText("0:00");
                }
                // Each call while playing posts one more updater, which then keeps itself going
                // while playback lasts.
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressActive
     * records the request so onCreateOptionsMenu can start it. So progressActive true means the
     * spinner is wanted but not shown yet.
     */
    private void updateRefreshAction() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        this.progressActive = startWhenReady;
    }

    /**
     * Collapses the spinner if the item exists and clears any spinner request still waiting.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat forced OFF and the stored shuffle order, sync it with the service and refresh
     * the adapter; LOADED also saves it again. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: the service is also given
                // the new list only if it had none or was playing this screen's previous list.
                final boolean pushToService = Radio249560.this.audioService != null && (Radio249560.this.audioService.getPlaylist() == null || Radio249560.this.audioService.getPlaylist().isSameAs(Radio249560.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder shuffleMode = Radio249560.this.getShuffleMode();
                final Playlist currentPlaylist = Radio249560_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio249560.this.playlist = currentPlaylist;
                    Radio249560.this.playlist.repeatMode = repeatMode;
                    // Stored shuffle order wins over whatever order the loaded file held.
                    Radio249560.this.playlist.playOrder = shuffleMode;
                    Radio249560.this.syncWithServicePlaylist(Radio249560.this.playlist);
                    Radio249560.this.updateAdapter();
                    // Saving right after loading writes the list again with the order and repeat
                    // set above.
                    Radio249560.this.savePlaylist();
                    if (pushToService) {
                        Radio249560.this.audioService.setPlaylist(Radio249560.this.playlist);
                        Radio249560.this.audioService.playerType = 3;
                    }
                    Radio249560.isSeekEnabled();
                    Radio249560.isTimeDisplayed();
                    Radio249560.this.updatePlaybackUi();
                    if (Radio249560.this.audioService != null && Radio249560.this.isPlayingThisPlaylist() && Radio249560.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio249560.this.startBlinking();
                    }
                    Radio249560.isCacheEnabled();
                }
                return;
            }
            // A missing or stale saved list is rebuilt by expansion from the resource arrays.
            if ("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio249560.this.expandPlaylist();
                return;
            }
            if ("com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean pushToService = Radio249560.this.audioService != null && (Radio249560.this.audioService.getPlaylist() == null || Radio249560.this.audioService.getPlaylist().isSameAs(Radio249560.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder shuffleMode = Radio249560.this.getShuffleMode();
                final Playlist currentPlaylist = Radio249560_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio249560.this.playlist = currentPlaylist;
                    Radio249560.this.playlist.repeatMode = repeatMode;
                    Radio249560.this.playlist.playOrder = shuffleMode;
                    Radio249560.this.syncWithServicePlaylist(Radio249560.this.playlist);
                    Radio249560.this.updateAdapter();
                    if (pushToService) {
                        Radio249560.this.audioService.setPlaylist(Radio249560.this.playlist);
                        Radio249560.this.audioService.playerType = 3;
                    }
                    Radio249560.isCacheEnabled();
                }
                // The spinner stops after any expansion result, even when the manager gave no
                // playlist.
                Radio249560.this.stopRefreshAnimation();
                return;
            }
            // SAVED needs no action; only ERROR reads the status extra.
            if (!"com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.QuariRio.RadioPlayer.Radio249560.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; save and load errors change nothing on screen.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio249560.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Radio249560.isCacheEnabled();
        }
    }

    /**
     * Updates the controls from service broadcasts; everything is ignored while the service plays
     * a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // This gate also drops broadcasts that arrive before the service connects, since
            // isPlayingThisPlaylist needs audioService.
            if (!Radio249560.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
                intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
                // STATE expects a PlaybackState name; the player type extra is read but not used
                // for the choice.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the upcoming title, shows pause, stops any blink and zeroes
                    // the bar and the time.
                    case Preparing: {
                        if (Radio249560.this.audioService != null) {
                            Radio249560.this.setTrackTitle(Radio249560.this.audioService.getNowPlayingText());
                        }
                        Radio249560.this.updatePlayPauseButtons(true);
                        Radio249560.this.stopBlinking();
                        if (Radio249560.this.seekBar != null) {
                            Radio249560.this.seekBar.setProgress(0);
                        }
                        Radio249560.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play, stops blinking and blanks the title
                    // unless it is the no_track placeholder.
                    case Stopped: {
                        Radio249560.this.resetProgress();
                        Radio249560.this.updatePlayPauseButtons(false);
                        Radio249560.this.stopBlinking();
                        if (Radio249560.this.statusText != null
                                && !Radio249560.this.statusText.equals(Radio249560.this.getString(R.string.no_track))) {
                            Radio249560.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio249560.isSeekEnabled();
                        Radio249560.isTimeDisplayed();
                        Radio249560.this.updatePlaybackUi();
                        Radio249560.this.updatePlayPauseButtons(true);
                        Radio249560.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and starts blinking the time text, which stopBlinking ends
                    // on the next Playing or Preparing.
                    case Paused: {
                        Radio249560.this.updatePlayPauseButtons(false);
                        Radio249560.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the list is redrawn so rows can show the new state.
                final RecyclerView.Adapter adapter = Radio249560.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED carries the position in SEEK_POSITION, 0 when absent; the bar moves
            // only when one exists, and the time text always does.
            if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio249560.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                    Radio249560.this.seekBar.setProgress(seekPosition);
                    Radio249560.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                Radio249560.isTimeDisplayed();
                final int seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
                Radio249560.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty text becomes the no_track placeholder. A non-empty text while stopped
            // becomes blank, unless the title already shows that placeholder, so a stopped service
            // does not leave the last title on screen.
            if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio249560.isNowPlayingShown();
                String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio249560.this.getString(R.string.no_track);
                }
                else if (Radio249560.this.audioService != null && Radio249560.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio249560.this.statusText != null && !Radio249560.this.statusText.equals(Radio249560.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio249560.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED changes nothing here; an ERROR message, when present, replaces the
            // title.
            if (!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action) && "com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio249560.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on storage and
     * with what the service is playing. It returns whether any record changed, so onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute: doInBackground and onPostExecute read the playlist, both
         * services and the RecyclerView through it.
         */
        Radio249560 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service, and false is
            // returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean sameAs = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // isCancelled is checked per item, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // A saved download stays saved only with storage available and its file
                                    // present. Otherwise it is unmarked.
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path))) {
                                        this.activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not marked saved becomes saved
                                    // when its file is present and storage is available, and
                                    // otherwise goes back to NONE.
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setSaved(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With a network connection, a queued download starts for
                                // downloadable, non-live items.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    // Any other item still marked PLAYING or STREAMING is set to
                                    // STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item mirrors the service: STREAMING or PLAYING
                            // while it plays and PAUSED while paused; in any other service state
                            // the record is left alone.
                            if (sameAs && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no service, only the saved and downloaded records are reconciled; play
                    // states are not touched.
                    final int size = playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // Example: a saved record whose file is gone, or any saved record
                                // while storage is unavailable, is unmarked and counts as a
                                // change.
                                if (cacheItem.saved) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setSaved(url, false);
                                }
                                else {
                                    // Only DOWNLOADED records that are not saved are checked;
                                    // other states are skipped without counting a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setSaved(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The flag is boxed because the task's generic result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task or a pass with no changes does not redraw; a destroyed list view is
            // skipped.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
