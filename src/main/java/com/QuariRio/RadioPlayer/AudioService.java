/*
 * State moves through PlaybackState: play opens the track and sets Preparing, onPrepared starts it
 * and sets Playing, pause and resume switch between Playing and Paused, and stopPlayback or failed
 * return to Stopped. Each setState sends STATE_CHANGED with playerType and either posts the
 * foreground notification or removes it at Stopped. A PLAY request for a list other than the
 * loaded one stores its id and index, sends the request's PendingIntent, and plays only once
 * onPlaylistLoaded delivers a list with that id. AudioCacheService is bound on create, so
 * downloaded files can be preferred, and unbound on destroy.
 */
package com.QuariRio.RadioPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the current item of its playlist on a MediaPlayer (the downloaded file where
 * AudioCacheService holds one), moves on by the playlist's repeat and play order when a track
 * ends, reports every change by local broadcast and shows a notification with its controls while
 * it has a track. Screens bind to it (ServiceBinder) and send it the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * name() of each constant is sent as EXTRA_STATE, so renaming a constant changes the value
     * receivers read.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * These are also the actions of the notification buttons, which start this service with them.
     */
    private static final String ACTION_PREFIX = "com.QuariRio.RadioPlayer.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String EXTRA_TRACK_INDEX = "com.QuariRio.RadioPlayer.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.QuariRio.RadioPlayer.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.QuariRio.RadioPlayer.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.QuariRio.RadioPlayer.extra.TITLE";
    static final String EXTRA_STATE = "com.QuariRio.RadioPlayer.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.QuariRio.RadioPlayer.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.QuariRio.RadioPlayer.broadcast.";
    /**
     * Sent by broadcast(), which adds CATEGORY_DEFAULT to each intent.
     */
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * One id serves startForeground and notify, so notify replaces the foreground notification
     * instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /** The screen's player type, sent back with each state change. */
    public int playerType;

    /**
     * Holds the current index; currentItem is kept apart so isCurrent compares by content even
     * when the list's order changes.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";

    /** Set while a play request waits for its playlist to be loaded by a playlist manager. */
    private boolean autoStart;
    /**
     * Kept from the PLAY request until playWaiting consumes them; -1 means the loaded list's
     * current index.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler mainHandler;

    /**
     * Null until the binding connects, and again after a disconnect; play then opens the url or
     * asset without a cached file.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The instanceof check skips any binder that is not a ServiceBinder.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Bound to the main looper so onPlaylistLoaded, which may be called from another thread,
        // runs playWaiting on the thread that uses the player and these fields.
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; IMPORTANCE_LOW shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if needed; the connection arrives later, so a
        // play that comes first finds no cache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and just returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // An id that differs from the loaded list, or any id while no list is loaded, takes
            // the loading path; a request without an id acts on the current list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list's track (e.g. after its download): load that list, then play.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request is dropped and nothing plays.
                if (loadIntent != null) {
                    autoStart = true;
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    // Shows the requested title while the list loads.
                    setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent will bring no load, so the wait is cleared and a
                        // later load of that list does not start playback.
                        autoStart = false;
                    }
                }
            } else if (state == PlaybackState.Paused && (index == -1 || isCurrent(index))) {
                resume();
            } else if (playlist != null) {
                play(index != -1 ? index : playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // onDestroy follows and calls stopPlayback again, which then does nothing more because
            // state is already Stopped.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The boolean from advance is not consulted here; play uses whatever index the
                // playlist now holds and returns early if it is invalid.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it; playback resumes only on a
        // new request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        // Pairs with the bindService call in onCreate.
        unbindService(cacheConnection);
        // Cleared only if it still points to this object, so a newer instance stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A playlist manager loaded a list: a play request waiting for it plays now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once so the posted runnable acts on the service seen at call time, even if instance
        // changes before it runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.playWaiting(loaded);
                }
            });
        }
    }

    /** A playlist manager expanded a list; a play request waiting for it plays now. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void playWaiting(Playlist loaded) {
        // Loads of other lists, or with no request waiting, are ignored; autoStart is cleared
        // first so a second load of the same list does not play again.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            setPlaylist(loaded);
            play(pendingTrackIndex != -1 ? pendingTrackIndex : loaded.getCurrentIndex());
        }
    }

    private boolean isCurrent(int index) {
        // Matches by url and title through isSameAs, not by index, so the same track at another
        // position still counts as current.
        return playlist != null && playlist.isValidIndex(index) && playlist.getItem(index).isSameAs(currentItem);
    }

    private void play(int index) {
        // An invalid index or missing list leaves the state, the player and the current index as
        // they were.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made; its late callbacks are ignored by
        // the mp == player checks.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // Sent before the data source is opened, so a track that fails to open still first
        // announces the track change.
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(changed);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing so the CPU keeps running with the screen off;
        // this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String url = currentItem.url;
            // A cached path is used only when the cache marks the url cached and the file is still
            // on disk; otherwise the asset or url is opened.
            String cached = cacheService != null && cacheService.isCached(url) ? cacheService.getCachePath(url) : null;
            if (cached != null && new File(cached).exists()) {
                player.setDataSource(cached);
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With a folder the asset path is folder/url, e.g. folder music and url a.mp3 open
                // music/a.mp3; without one the url alone is used.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + url : url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(url);
            }
            // Preparation runs in the background and ends in onPrepared or onError; the state is
            // Preparing until then.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
            setNowPlayingText(currentItem.title);
        } catch (IOException | RuntimeException e) {
            // Both a file that cannot be opened and a player in the wrong state end in failed,
            // which sends ERROR.
            failed();
        }
    }

    private void pause() {
        // Acts only while Playing; a pause sent during Preparing is ignored and the track starts
        // when prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Screens get the paused position in milliseconds.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Plays the loaded track again from its start (screens 63, 64: restart, resetProgress). */
    public void restart() {
        // hasTrack guarantees a prepared player exists.
        if (hasTrack()) {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    /** Stops the current track and lets go of the player; the playlist stays. */
    public void stopPlayback() {
        releasePlayer();
        // Stopping twice broadcasts only once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastPosition(0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stale player, or a request that changed the state while preparing, is not started.
        if (mp == player && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist decides what follows: the same track again, the next one, or nothing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            // advance has already moved the playlist's current index, so the track it chose is the
            // one opened.
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void failed() {
        // The state becomes Stopped even if preparation had not finished, which also removes the
        // notification.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_audio_open_failure));
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState value) {
        state = value;
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, value.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);
        if (value == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Called on every non-stopped change so the notification's play or pause button
            // matches the new state.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(changed);
        // Skipped when stopped so the text change does not bring back a notification that
        // stopForeground removed.
        if (state != PlaybackState.Stopped) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastPosition(int position) {
        Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
        changed.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all appear in a receiver's filter, so filters here must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_player_previous), actionIntent(ACTION_PREVIOUS));
        // One middle button: play while paused, pause in every other state.
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_player_play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_player_pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_player_stop), actionIntent(ACTION_STOP));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_player_next), actionIntent(ACTION_NEXT));
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // Each action gets its own request code, so the four button PendingIntents stay separate.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that play, previous and next act on; a track that is playing plays on. */
    public void setPlaylist(Playlist value) {
        // Only the list reference changes; the player and currentItem are left as they are.
        playlist = value;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Takes effect at the next advance of the playlist; ignored while no list is loaded.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        // SEQUENTIAL is reported while no list is loaded.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /** Whether a play request that waits for its playlist to load still plays when it comes. */
    public void setAutoStart(boolean value) {
        // false cancels a waiting request: a later onPlaylistLoaded then plays nothing.
        autoStart = value;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is loaded: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // currentItem stays set after a stop, so this reports on the last track opened.
        return currentItem != null && currentItem.type.isLive();
    }

    /** The position in the loaded track in milliseconds, -1 without one. */
    public int getPosition() {
        // Preparing and Stopped both give -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
