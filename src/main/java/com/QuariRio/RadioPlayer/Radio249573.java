/*
 * Drives a playlist screen for streams and audio tracks: it builds or loads the playlist, lists it
 * in a RecyclerView, and forwards play, pause, stop, skip, shuffle and repeat commands to a bound
 * AudioService as startService intents. Playback state comes back as local broadcasts, which
 * update the title, time display, seek bar and play/pause buttons only while the service holds a
 * playlist matching this one. A second bound AudioCacheService tracks downloads, and CacheSyncTask
 * reconciles its records with the files on disk after each bind. Expandable playlists are loaded,
 * expanded and saved by Radio249573_PlaylistManager, whose results arrive as broadcasts. Context
 * menu entries set ringtones after permission checks, or fetch track and stream metadata through a
 * progress dialog (id 3) that hands over to an info dialog (id 2).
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

@SuppressWarnings({"WeakerAccess", "unused"})
public class Radio249573 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

private static boolean firstRun = true;
// Static, so one checker is shared by every instance of this activity; isParentReachable asks it
// about the "material" parent.
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
// Set to true when the activity is retained across a configuration change, and cleared again in
// onPause.
private boolean configChanging;
private LocalBroadcastManager localBroadcastManager;
// True while the track info dialog (id 2) should be showing. Its OK and cancel handlers clear it,
// it is saved across recreation, and onPrepareDialog fills the dialog only while it is set.
boolean showingTrackInfo;
// Stream URL compared by isNewMetadata; a live item whose URL equals this value skips the stream
// lookup and shows empty info. Volatile so that a write made on one thread is seen by reads on
// another.
volatile String lastBadHtml;
// Item whose metadata lookup is in progress; it is read when dialog 3 is prepared, saved under
// "GettingTrackInfo", and cleared when the lookup ends or is cancelled.
AudioItem pendingItem;
// The track info fields below are filled by setTrackInfo or TrackInfoCallback, rendered by
// onPrepareDialog case 2, and saved in onSaveInstanceState so that a recreated dialog shows the
// same text.
String trackTitle;
String trackAlbum;
String trackArtist;
String trackYear;
String trackShoutcast;
String trackDescription;
// Scroll offset of the info dialog, captured on save and reapplied by a posted scrollTo after the
// description is set; it is reset to 0 whenever fresh info is shown.
int trackInfoScrollY;
// -1 means unset; onCreate replaces it with AppTitles.getDefaultId, and the value is passed to
// AppTitles.getTitle for fallback share text.
int brandColor = -1;
// True when the track resources describe a playlist that must be expanded by the playlist manager
// rather than built directly from resources; it decides the load, save and restart paths.
private boolean playlistExpandable;
private boolean shareAllowed = true;
private MenuItem refreshMenuItem;
// Records that the refresh spinner was requested before the options menu existed, so
// onCreateOptionsMenu can replay it; it also survives recreation.
private boolean progressPending;
// Keeps the refresh item in the options menu; it is true only for expandable playlists.
private boolean refreshNeeded;
// When true, refreshAdapter or onServiceConnected starts track 0 once both the playlist and the
// service exist; onCreate resets it to false.
private boolean startPlaybackPending;
private Playlist playlist;
protected RecyclerView recyclerView;
private String statusText;
protected LinearLayoutManager layoutManager;
// -1 in this field and pendingTrackIndex means no ringtone request is waiting; both hold the
// context menu group (1 to 3) and track across the permission dialogs and result callbacks.
private int pendingRingtoneType = -1;
private int pendingTrackIndex = -1;
private PlayerType playerType = PlayerType.STREAM;
private Toast toast = null;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
private int toolbarBackground;
private int controlColor = -536870913;
private int controlSecondaryColor = -536870913;
private TextView currentTimeView;
private SeekBar seekBar;
// serviceBound is set only in onServiceConnected. serviceBindRequested is set before bindService
// so that onStart and playTrack do not bind twice while a connection is pending. onStop clears
// both after unbinding.
private boolean serviceBound = false;
private AudioService audioService;
private boolean serviceBindRequested = false;
private AudioCacheService audioCacheService;
private boolean cacheBound;
// These flags gate both the context menu entries and their handlers in onContextItemSelected, so a
// disabled action stays off even for an item id that arrives some other way.
private boolean ringtoneAllowed = false;
private boolean notificationAllowed = false;
private boolean alarmAllowed = false;
private boolean shareVisible = true;
private boolean titleVisible = false;
// Created with the no-argument constructor, so it posts to the looper of the thread that
// constructs the activity; the metadata runnables rely on it.
private final Handler handler = new Handler();
private int rotation = -1;
// Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
// consumed once, by refreshAdapter or onServiceConnected.
private int autoPlayTrack = -1;
// Running metadata lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
TrackInfoTask pendingTask;

// Cache reconciliation started on each cache-service connection and cancelled in onStop.
private CacheSyncTask cacheTask;
// Toggles the current time display on and off while playback is paused
private BlinkController blinkController = new BlinkController(new Runnable()
	{
	@Override
	public void run()
		{
		// The view is looked up lazily by setCurrentTime, so it can still be null here before the
		// first time update.
		if (currentTimeView != null)
			{
			currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
			// The visibility is applied first and the flag flipped afterwards, so each tick shows
			// the opposite of the previous state.
			titleVisible = !titleVisible;
			}
		}
	});

@Override
protected String getActivityTitleForAnalytics()
	{
	return getString(R.string.Radio249573_activity_title);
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
protected boolean isParentReachable()
	{
	return parentChecker.isReachable(this, "material");
	}


@Override protected boolean isDetailActivity() { return false; }

@Override
protected boolean isToolbarEnabled()
	{
	return true;
	}


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request code 50 is the one requestWriteSettingsPermission passes when it opens the system
	// write-settings screen.
	if (requestCode == 50) {
		if (canWriteSettings()) {
			// If the user granted write-settings access, the ringtone request saved before leaving
			// resumes, which leads on to the storage permission check.
			if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
				setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
		} else {
			// Without the grant the pending request is dropped, so later permission callbacks
			// cannot act on it.
			pendingRingtoneType = -1;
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


@Override
public void onClick(View view)
	{
	if (view != null)
		{
		int id = view.getId();
		if (id == R.id.play)
			{
			// Play hands this activity's playlist to the service first, so the play action always
			// targets the list shown here.
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the track index falls back to 0.
				intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
				startService(intent);

				String analyticsEvent = getAnalyticsEventName();
				String params = getActivityTitleForAnalytics();
				}
			}
		else if (id == R.id.pause)
			{
			if (audioService != null)
				{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}
		else if (id == R.id.stop)
			{
			if (audioService != null)
				{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}
		else if (id == R.id.prev)
			{
			// Skip commands go to the service only when it holds this playlist; otherwise only the
			// local current index moves and the list is redrawn to show the new selection.
			if (isCurrentPlaylistPlaying())
				{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
			}
		else if (id == R.id.next)
			{
			if (isCurrentPlaylistPlaying())
				{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
			}
		else if (id == R.id.indicator_shuffle)
			{
			// Shuffle toggles between the two play orders, and setPlaylistMode persists the choice
			// and shows the confirming toast.
			if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
				{
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
			else
				{
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
		else if (id == R.id.indicator_repeat)
			{
			// A missing playlist or a null repeat mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
			// the new mode.
			switch (repeatMode)
				{
				case OFF:
					{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
					}
				case ONE_TRACK:
					{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
					}
				case ALL_TRACKS:
					{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
					}
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set by onCreateContextMenu; -1 marks an item not
		// built with a position, which goes to the base class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		boolean playerRunning;
		AudioItem aItem;
		RecyclerView.Adapter adapter;

		// Group ids select the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
		// 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
		// stop, 18 reset progress, 19 delete cached copy.
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// On API 23 and above, write-settings access comes first and storage
						// permission second. Example: group 3 at index 5 with access granted calls
						// setRingtoneWithPermission(3, 5), which ends in setRingtoneFromTrack(5,
						// 4), where 4 is RingtoneManager.TYPE_ALARM.
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			case 4:
				// Shares the selected item's text as plain text; when nothing can be built, it
				// falls back to the app title in the "listening to" string.
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, brandColor));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				return super.onContextItemSelected(item);
			case 6:
				// Stores the item and shows the progress dialog; onPrepareDialog case 3 then
				// starts the lookup matching the item's kind.
				if (playlist != null) {
					aItem = playlist.getItem(index);
					if (aItem != null) {
						playerRunning = aItem.type.isLive();
						pendingItem = aItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				// Download-then-play is only offered for downloadable, non-live items.
				if (playlist != null) {
					aItem = playlist.getItem(index);
					if (aItem != null && aItem.isDownloadable() && !aItem.type.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so
						// Android treats the play intent and the playlist load intent as distinct
						// rather than matching an earlier PendingIntent.
						int code = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = aItem.title;
						intent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
						intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX", Radio249573_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
						}

						// The service receives a PendingIntent that reloads the saved playlist
						// JSON, together with the play request, so it can rebuild the list before
						// autoplaying.
						Intent loadIntent = Radio249573_PlaylistManager.createLoadIntent(this, "Radio249573_playlist.json");
						intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// The cache service fires this intent once the download completes; if the
						// cache service is not bound, the same request goes out as a DOWNLOAD
						// intent with AUTOPLAY true.
						PendingIntent playIntent = PendingIntent.getService(this, code, intent, 0);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(aItem.url, false, true, playIntent);
							} else {
								intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", aItem.url);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						String analyticsEvent = getAnalyticsEventName();
						String params = getActivityTitleForAnalytics();
					}
				}
				return true;
				// Plain download, without autoplay, through the bound cache service or a DOWNLOAD
				// intent.
				case 12:
					if (playlist != null) {
						aItem = playlist.getItem(index);
						if (aItem != null && aItem.isDownloadable() && !aItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(aItem.url);
							} else {
								intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", aItem.url);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				// Cancelling needs the bound cache service; there is no intent fallback here.
				case 13:
					if (playlist != null && audioCacheService != null) {
						aItem = playlist.getItem(index);
						if (aItem != null) {
							audioCacheService.cancelDownload(aItem.url);
						}
					}
					return true;
				case 14:
				case 15:
					playTrack(index);
					String analyticsEvent = getAnalyticsEventName();
					String params = getActivityTitleForAnalytics();
					return true;
				// Pause and stop (case 17) act only when this index is the current track of the
				// same playlist in the service; autostart is turned off so the service does not
				// resume by itself.
				case 16:
					if (audioService != null && playlist != null) {
						playerRunning = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playerRunning) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 17:
					if (audioService != null && playlist != null) {
						playerRunning = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playerRunning) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				// Resets the stored progress of the track to 0. If it is the service's current
				// track, playback is stopped first. The list is redrawn whenever a reset happened.
				case 18:
					if (audioService != null && playlist != null) {
						playerRunning = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean isCurrentTrack = false;
						if (playerRunning) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getItemUrl(index), 0);
							}
							isCurrentTrack = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getItemUrl(index), 0);
							isCurrentTrack = true;
						}

						if (isCurrentTrack) {
							adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				// Deletes the cached copy through the bound service or a DELETE intent.
				case 19:
					if (playlist != null) {
						aItem = playlist.getItem(index);
						if (aItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(aItem.url);
							} else {
								intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", aItem.url);
								startService(intent);
							}
						}
					}
					return true;
			}
		}


@Override
public void onCreate(Bundle icicle)
	{
	// The steps run in this order: inflate the controls, wire the buttons and list, restore saved
	// state, read the autoplay extra, obtain the playlist, then set up ads and colours.
	super.onCreate(icicle);

	localBroadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Radio249573_activity_title);
		// The controls stub is filled with the radio controls layout; NO_ID keeps the stub's own
		// id off the inflated view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be known, so each is looked up only when still null, and every
		// one found gets this activity as its click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}


	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	// brandColor starts at -1 on every new instance, so the default is fetched here.
	if (brandColor == -1)
		{
		brandColor = AppTitles.getDefaultId(this);
		}
	boolean showTrack = false;
	// A saved bundle restores the dialog and status fields written by onSaveInstanceState; the
	// keys must match those written there exactly.
	if (icicle != null)
		{
		showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
		lastBadHtml = icicle.getString("LastBad7Html");
		pendingItem = icicle.getParcelable("GettingTrackInfo");
		showTrack = pendingItem != null;
		trackTitle = icicle.getString("TrackInfoTitle");
		trackAlbum = icicle.getString("TrackInfoAlbum");
		trackArtist = icicle.getString("TrackInfoArtist");
		trackYear = icicle.getString("TrackInfoYear");
		trackShoutcast = icicle.getString("TrackInfoShoutcast");
		trackDescription = icicle.getString("TrackInfoDescription");
		trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
		statusText = icicle.getString("StatusText");
		if (statusText != null)
			{
			setTrackTitle(statusText);
			}
		progressPending = icicle.getBoolean("StartProgressWhenActionReady");
		refreshNeeded = icicle.getBoolean("NeedRefreshAction");
		playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

	// The boolean extra is read but not stored.
	Intent intent = getIntent();
	if (intent != null)
		{
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
		}

	startPlaybackPending = false;

	// When the playlist manager is not already busy, an expandable list is requested from its
	// saved file, and any other list is built synchronously from the track resource arrays.
	if (!com.QuariRio.RadioPlayer.Radio249573_PlaylistManager.isLoadingOrExpanding(this))
		{
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio249573_track_types, R.array.Radio249573_track_files);
		if (playlistExpandable)
			{
			refreshNeeded = true;
			// 86400000 ms is 24 hours; when restoring a visible info dialog or a pending lookup, 0
			// is passed instead.
			long maxAgeMillis = !showingTrackInfo && !showTrack ? 86400000L : 0L;
			loadPlaylist(maxAgeMillis);
			}
		else
			{
			// A fixed list is built from the file, title, description and type arrays, with the
			// persisted play order and repeat OFF; the class name is its id so that isSameAs can
			// recognise it later.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.path = "Radio249573/radio_playlist_888861_605259_249573";
			builder = builder.withResources(this, R.array.Radio249573_track_files, R.array.Radio249573_track_titles, R.array.Radio249573_track_descriptions, R.array.Radio249573_track_types);
			builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			builder.playOrder = getPlaylistMode();
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.id = getClass().getName();
			playlist = builder.build();
			refreshAdapter();
			}
		}
	else
		{
		// While the manager is busy no new request starts; its result arrives through
		// PlaylistManagerReceiver once onStart registers it. On a fresh start the expandable flags
		// are recomputed here.
		if (icicle == null)
			{
			refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249573_track_types, R.array.Radio249573_track_files);
			}
		// The menu does not exist yet, so this only sets progressPending, and the spinner appears
		// when the menu is built.
		if (com.QuariRio.RadioPlayer.Radio249573_PlaylistManager.isExpanding(this))
			{
			updateRefreshMenuItem();
			}
		}

	// Volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdManager.attach(this, adLayout);
	// The display rotation is recorded on creation.
	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	if (display != null)
		{
		rotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}


// Builds the two metadata dialogs: id 2 shows track info and id 3 is the indeterminate progress
// dialog; other ids go to the base class.
@Override
protected Dialog onCreateDialog(final int id){


	Dialog dialog = null;
	switch (id)
		{


		// The inflated view is kept in trackInfoView so that onPrepareDialog and
		// onSaveInstanceState can reach its text views and scroll view.
		case 2:{

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				// Both OK and cancel clear showingTrackInfo, so the dialog is not shown again
				// after recreation.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						showingTrackInfo = false;
						}
					});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						showingTrackInfo = false;
						}
					});

			dialog = builder.create();

			break;
			}

		case 3: {

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup, clears the pending item and
			// removes the dialog, so the next showDialog(3) builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					if (pendingTask != null)
						{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
						}
					}
				});

			dialog = progressDialog;
			break;
			}
		}

	if (dialog == null){
		dialog = super.onCreateDialog(id);
		}
	return dialog;
	}


@Override
public boolean onCreateOptionsMenu(Menu menu)
	{
	// The share item is pinned to the toolbar or removed, and the refresh item is kept only for
	// expandable playlists.
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);
	if (shareVisible)
		{
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		if (shareMenuItem != null)
			{
			// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
			shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		}
	else
		{
		menu.removeItem(R.id.share);
		}
	// The menu item is cached so that updateRefreshMenuItem and hideRefreshIndicator can toggle
	// its action view; a spinner requested earlier is replayed through progressPending.
	if (refreshNeeded)
		{
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressPending)
			{
			updateRefreshMenuItem();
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
	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdManager.attach(this, adLayout);
	}

// Cancelling the lookup task and dropping the references stops late callbacks from touching a
// destroyed activity.
@Override
protected void onDestroy()
{
	if (pendingTask != null) {
		pendingTask.cancel(true);
		pendingTask = null;
	}
	pendingItem = null;
	audioService = null;
	super.onDestroy();
}


// handled stays false for the shuffle items, so the base class also sees them after the mode has
// changed.
@Override
public boolean onOptionsItemSelected(MenuItem item)
	{
	boolean handled = false;
	switch (item.getItemId())
		{
		case R.id.shuffle_mode_on:
			{
			setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
			break;
			}
		case R.id.shuffle_mode_off:
			{
			setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
			break;
			}
		// The scroll position and track are saved before the manager rebuilds the list.
		case R.id.refresh:
			{
			handled = true;
			savePlaybackState();
			expandPlaylist();
			String analyticsEvent = getAnalyticsEventName();
			String params = getActivityTitleForAnalytics();
			break;
			}

		case R.id.goto_current_track:
			{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			}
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
		case R.id.stop:
			{
			if (audioService != null)
				{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			handled = true;
			break;
			}
		case R.id.share:
			{
			String nowPlayingText = "";
			// With a track loaded, the text comes from the service's now-playing string, except an
			// empty string or the no_track placeholder; a shareable current item adds its URL
			// after a space.
			if (audioService != null && audioService.hasTrack())
				{
				String nowPlayingTextTemp = audioService.getNowPlayingText();
				if (nowPlayingTextTemp != null && nowPlayingTextTemp.length() > 0 && !nowPlayingTextTemp.equals(getString(R.string.no_track)))
					{
					nowPlayingText = getString(R.string.listening_to, nowPlayingTextTemp);
					}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
					{
					if (currentItem.isShareable())
						{
						if (nowPlayingText.length() > 0)
							{
							nowPlayingText += " ";
							}
						nowPlayingText += currentItem.url;
						}
					}
				}
			else
				{
				// Without a service track, the playlist's current item is used when one is
				// selected (index other than -1).
				if (playlist != null)
					{
					int playIndex = playlist.getCurrentIndex();
					if (playIndex != -1)
						{
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
			// When no text could be built, the app title fills the "listening to" string.
			if (nowPlayingText.length() == 0)
				{
				nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, brandColor));
				}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
			startActivity(intent);
			handled = true;

			break;
		}

	}
	// Items not handled here go to the base class, whose result is returned.
	if (!handled)
		{
		boolean superHandled = super.onOptionsItemSelected(item);
		if (superHandled)
			{

			return true;
			}
		}


	return handled;
	}


// The list position and playback state are written on every pause, so refreshAdapter can restore
// them later.
@Override
protected void onPause()
	{
	super.onPause();
	savePlaybackState();
	configChanging = false;
	}


// Fills a dialog each time it is shown: id 2 receives the stored track fields, and id 3 starts the
// metadata lookup for pendingItem.
@Override
protected void onPrepareDialog(int id, Dialog dialog)
	{
	super.onPrepareDialog(id, dialog);

	switch (id)
		{
		case 2:
			{

			// Each of the five sections (title, artist, album, year, stream text, description) is
			// handled the same way: a non-empty value fills its text view and shows the heading,
			// divider line and text; an empty or null one hides all three.
			if (showingTrackInfo)
				{
				if (trackInfoView != null)
					{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						{
						// An empty title shows the track_has_no_title string instead of a blank.
						textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
						}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the new description has
							// been laid out; scrolling right away could be clipped to the old
							// content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								{
								scrollView.post(new Runnable()
									{
									@Override
									public void run()
										{
										scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}
					}
				}
			break;
			}
		case 3:
			{
			// Live items take the stream-info path, assets are opened from the APK, and any other
			// item is fetched remotely; each task reports through a callback that ends in dialog
			// 2.
			AudioItem item = pendingItem;
			if (item != null)
				{
				if (item.type.isLive())
					{
					// A null URL, or one equal to lastBadHtml, skips the network and shows the
					// dialog with empty stream info.
					if (isNewMetadata(item.url))
						{
						pendingItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]
							{
								item.url
							});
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
					if (item.isAsset())
						{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
							{
							String url = item.url;
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "a" and URL "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								{
								url = folder + "/" + url;
								}

							task.execute(new AssetFileDescriptor[]
								{
									getAssets().openFd(url)
								});
							}
						catch (IOException e)
							{
							// If the asset cannot be opened, the pending state is cleared and an
							// empty-info runnable is posted, so the progress dialog is replaced
							// rather than left spinning.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								{
								handler.post(new EmptyTrackInfoRunnable(this, item));
								}
							}
						}
					else
						{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]
							{
								item.url
							});
						}
					}
				}
			else
				{
				// Without an item the runnable is posted, so it runs after the dialog has been
				// shown; it then removes the dialog and shows an error toast.
				if (handler != null)
					{
					handler.post(new NoItemRunnable(this));
					}
				}
			break;
			}
		}
	}


@Override
public boolean onPrepareOptionsMenu(Menu menu)
	{
	return super.onPrepareOptionsMenu(menu);
	}

	// Request codes are the ringtone group ids 1 to 3 passed by setRingtoneWithPermission, and
	// group 3 maps to RingtoneManager.TYPE_ALARM (4).
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array or a denial skips the action.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				setRingtoneFromTrack(pendingTrackIndex, 1);
				break;
			}
			case 2: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				setRingtoneFromTrack(pendingTrackIndex, 2);
				break;
			}
			case 3: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				setRingtoneFromTrack(pendingTrackIndex, 4);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared for every request code, including those passed to the
		// base class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

// On return to an expandable list, the manager's status decides the step: EXPANDED triggers a new
// expansion, SAVED a load accepting data up to 24 hours old.
@Override
protected void onRestart()
	{
	super.onRestart();
		if (playlistExpandable)
			{
			AdManager.resume();
			PlaylistStatus status = Radio249573_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();

				}
			else if (status == PlaylistStatus.SAVED)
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

@Override
public Object onRetainCustomNonConfigurationInstance()
	{
	configChanging = true;
	return super.onRetainCustomNonConfigurationInstance();
	}

	// Writes the fields onCreate reads back; the info dialog's scroll position is captured only
	// while that dialog is showing.
	@Override public void onSaveInstanceState(Bundle outState)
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
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
			{
			trackInfoScrollY = scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
	outState.putString("TrackInfoTitle", trackTitle);
	outState.putString("TrackInfoAlbum", trackAlbum);
	outState.putString("TrackInfoArtist", trackArtist);
	outState.putString("TrackInfoYear", trackYear);
	outState.putString("TrackInfoShoutcast", trackShoutcast);
	outState.putString("TrackInfoDescription", trackDescription);
	outState.putBoolean("StartProgressWhenActionReady", progressPending);
	outState.putBoolean("NeedRefreshAction", refreshNeeded);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
	}

// Runs off the UI thread and reads the activity's playlist and services directly; it compares each
// playlist entry's cache record with the files on disk and with the service's playback state, and
// reports whether any record changed.
final class CacheSyncTask extends AsyncTask<Object, Object, Object>
{
/**
 * Assigned by cacheConnection right before execute; it must be set before the task starts.
 */
Radio249573 activity;

@Override
protected void onCancelled()
	{

	}

@Override
protected Object doInBackground(Object... params){
	Playlist currentPlaylist = activity.playlist;
	boolean changed = false;

	// Nothing is checked unless both the playlist and the cache service are available; the result
	// is then false.
	if (currentPlaylist != null && activity.audioCacheService != null) {
		boolean storageAvailable = NetworkState.isStorageAvailable();
		boolean connected = NetworkState.isConnected();
		// With the audio service bound, cache statuses are also aligned with what the service is
		// playing; without it only the saved and downloaded flags are reconciled.
		if (activity.audioService != null) {
			boolean sameList = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
			// When the service plays another list, the current item becomes AudioItem.empty(), and
			// entries are compared against that.
			AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
			int size = currentPlaylist.size();

			// The loop checks isCancelled on every step, so onStop's cancel ends the scan early.
			for (int position = 0; position < size && !isCancelled(); ++position) {
				AudioItem mediaItem = currentPlaylist.getItem(position);
				if (mediaItem != null) {
					String fileUri = mediaItem.url;
					boolean isCurrentItem = mediaItem.isSameAs(currentItem);

					boolean downloaded = activity.audioCacheService.isDownloaded(fileUri);

					boolean fileExists;

					if (downloaded) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
						if (cacheItem.saved) {
							// A saved entry keeps its flag only when storage is available and the cached file exists.
							// Otherwise the flag is cleared and the list is marked
							// changed.
							fileExists = storageAvailable && isCachedFile(activity, cacheItem.path);
							if (!fileExists) {
								activity.audioCacheService.setSaved(fileUri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							fileExists = storageAvailable && isCachedFile(activity, cacheItem.path);
							if (fileExists) {
								activity.audioCacheService.setSaved(fileUri, true);
							} else {
								activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}

						// The state is read from the record fetched above, before any setStatus
						// call in this iteration.
						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued downloads of downloadable, non-live items restart only while the
						// network is connected.
						if (connected && cacheState == CacheItem.CacheState.QUEUED) {
							if (mediaItem.isDownloadable() && !mediaItem.type.isLive()) {
								activity.audioCacheService.downloadFile(mediaItem.url);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if (!sameList || !isCurrentItem) {
								activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current track's record mirrors the service: STREAMING or PLAYING while
					// playing, PAUSED while paused, and untouched when stopped.
					if (sameList && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
								changed = true;
							} else {
								activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
		} else {
			// The same saved and downloaded reconciliation as above, without playback status;
			// entries needing no change skip the changed flag through continue.
			int size = currentPlaylist.size();

			for (int position = 0; position < size && !isCancelled(); ++position) {
				AudioItem mediaItem = currentPlaylist.getItem(position);
				if (mediaItem != null) {
					String fileUri = mediaItem.url;
					if (activity.audioCacheService.isDownloaded(fileUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
						boolean fileExists;
						if (cacheItem.saved) {
							fileExists = storageAvailable && isCachedFile(activity, cacheItem.path);
							if (!fileExists) {
								activity.audioCacheService.setSaved(fileUri, false);
							} else {
								continue;
							}
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}

							fileExists = storageAvailable && isCachedFile(activity, cacheItem.path);
							if (fileExists) {
								activity.audioCacheService.setSaved(fileUri, true);
							} else {
								activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
							}
						}

						changed = true;
					}
				}
			}
		}
	} else if (currentPlaylist != null) {
		AudioCacheService service = activity.audioCacheService;
	}

	// The flag is boxed because the task's result type is Object.
	return new Boolean(changed);
}

/**
 * The list is redrawn only when a record changed and the task was not cancelled.
 */
@Override
protected void onPostExecute(Object result)
	{
	boolean changed = ((Boolean)result).booleanValue();
	if (!isCancelled() && changed && activity.recyclerView != null)
		{
		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		if (adapter != null)
			{
			adapter.notifyDataSetChanged();
			}
		}
	}

}


// True only when the cache service is bound, the stored path is non-empty, and the resolved file
// exists.
private static boolean isCachedFile(Radio249573 activity, String cachePath)
	{
	boolean result = false;
	if (activity.audioCacheService != null)
		{
		if (cachePath != null && cachePath.length() > 0)
			{
			String fullPath = activity.audioCacheService.getCachePath(cachePath);
			File file = new File(fullPath);
			if (file.exists())
				{
				result = true;
				}
			}
		}
	return result;
	}


// Reads the service position once a second and updates the seek bar (when present) and the time
// text; it reposts itself only while the service reports playing, so pausing ends the loop.
private Runnable progressUpdater = new Runnable(){

@Override
public void run()
	{
	if (audioService != null)
		{
		if (seekBar != null)
			{
			// -1 means no position; the seek bar receives -1 and the time shows "0:00".
			int position = audioService.getPosition();
			if (position != -1)
				{
				seekBar.setProgress(position);
				setCurrentTime(formatTime(position));
				}
			else
				{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
				}
			if (audioService.isPlaying())
				{
				seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		else
			{
			int position = audioService.getPosition();
			if (position != -1)
				{
				setCurrentTime(formatTime(position));
				}
			else
				{
				setCurrentTime("0:00");
				}
			if (audioService.isPlaying())
				{
				currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}

	}};
private View trackInfoView;

private static String formatTime(int milliseconds)
	{
	return TimeFormatter.format(milliseconds);
	}


private static String getAnalyticsEventName()
	{
	return "Radio".toLowerCase() + "_event";
	}


// True for a non-null URL that differs from lastBadHtml; dialog 3 uses it to decide whether to run
// the stream lookup.
private boolean isNewMetadata(String metadataUrl)
	{
	return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
	}


// Asks the playlist manager to load the saved JSON file; the result comes back as PLAYLIST_LOADED
// or PLAYLIST_NOT_LOADED broadcasts.
private void loadPlaylist(long maxAgeMilliseconds)
	{
	Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.LOAD", null, this, Radio249573_PlaylistManager.class);
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249573_playlist.json");
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	startService(intent);
	}

// Builds share text as the title, with album, artist and year in parentheses, and the URL after a
// space when the item is shareable. Example: title "Intro", album empty, artist "Band", year "Y"
// gives "Intro (Band, Y)"; with album "Live" as well it gives "Intro (Live, Band, Y)".
private String buildNowPlayingText(AudioItem nowPlayingItem){
	String nowPlayingText = "";
	if (nowPlayingItem != null){
		String title = nowPlayingItem.title;
		if (title != null && title.length() > 0)
			{
			String album = nowPlayingItem.album;
			String artist = nowPlayingItem.artist;
			String year = nowPlayingItem.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			String extraDetails = title;
			// The parentheses appear only when at least one detail is present; the commas go only
			// between details that exist.
			if (hasAlbum || hasArtist || hasYear)
				{
				extraDetails = title + " ";
				extraDetails += "(";
				if (hasAlbum)
					{
					extraDetails += album;
					if (hasArtist)
						{
						extraDetails += ", " + artist;
						}
					if (hasYear)
						{
						extraDetails += ", " + year;
						}
					}
				else
					{
					if (hasArtist)
						{
						extraDetails += artist;
						if (hasYear)
							{
							extraDetails += ", " + year;
							}
						}
					else
						{
						if (hasYear)
							{
							extraDetails += year;
							}
						}
					}
				extraDetails += ")";
				}
			nowPlayingText = extraDetails;
			if (nowPlayingItem.isShareable())
				{
				if (nowPlayingText.length() > 0)
					{
					nowPlayingText += " ";
					}
				nowPlayingText += nowPlayingItem.url;
				}
			}
		else
			{
			// An item without a title is represented by its URL alone.
			String url = nowPlayingItem.url;
			if (url != null && url.length() > 0)
				{
				nowPlayingText = nowPlayingItem.url;
				}
			}
		}

	// Every result, including an empty one for a null item, is wrapped in the "listening to"
	// format string.
	nowPlayingText = getString(R.string.listening_to, nowPlayingText);

	return nowPlayingText;
}

// Creates the list adapter once and afterwards swaps in the current playlist, restores the saved
// scroll position, and starts any pending autoplay once the service is bound.
private void refreshAdapter(){
	if (recyclerView == null)
		{
		return;
		}
	int layoutId;
		layoutId = R.layout.audio_list_row_radio249573;

	// Later calls reuse the adapter and only replace its playlist, which keeps the adapter's
	// listeners wired to this activity.
	if (recyclerView.getAdapter() == null)
		{
		recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, layoutId));
		}
	else
		{
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			{
			adapter.setPlaylist(playlist);
			}
		}

	// "listIndex" is written by savePlaybackState, and 0 is used when nothing was saved.
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null)
		{
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null)
			{
			layoutManager.scrollToPosition(listIndex);
			}
		}
	if (playlist != null && audioService != null)
		{
		boolean samePlaylist;
		// The requested autoplay track starts only when the service is stopped, preparing, or
		// paused on another list; it is then consumed either way, so it runs at most once.
		if (autoPlayTrack >= 0)
			{
			samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
				playTrack(autoPlayTrack);
				}
			autoPlayTrack = -1;
			}
		else
			{
			// Without an autoplay request, track 0 starts only when startPlaybackPending was set,
			// under the same idle conditions.
			if (!startPlaybackPending)
				{
				return;
				}
			samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
				playTrack(0);
				}
			}
		startPlaybackPending = false;
		}
	}

// The manager reads the playlist from its static current-playlist slot, so that slot must be set
// before the SAVE intent starts.
private void savePlaylist()
	{
	Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.SAVE", null, this, Radio249573_PlaylistManager.class);
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249573_playlist.json");
	Radio249573_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
	}


// Saves to the activity's private preferences: the first fully visible row (0 when none is fully
// visible), plus the playlist's playback state name and current index.
private void savePlaybackState() {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	if (layoutManager != null) {
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}

		prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
}

// Stores the request first so the dialog listeners and onRequestPermissionsResult can read it.
// With storage permission already granted, the ringtone is set at once and the request cleared;
// otherwise a rationale dialog or a direct permission request follows.
private void setRingtoneWithPermission(int type, int position){
	pendingRingtoneType = type;
	pendingTrackIndex = position;
	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Only the
					// positive button requests the permission, using the stored group id as the
					// request code; any other choice drops the request.
					switch (which) {
						case -1: {
							ActivityCompat.requestPermissions(Radio249573.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
							break;
						}
						default: {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
						case -2: {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}

					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
		} else {
			// The group id (1 to 3) doubles as the request code, which onRequestPermissionsResult
			// maps back to a ringtone type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
		}
	} else {
			// Group ids become RingtoneManager types: 1 → TYPE_RINGTONE, 2 → TYPE_NOTIFICATION, 3
			// → TYPE_ALARM (4).
			switch (type) {
				case 1: {
					setRingtoneFromTrack(position, 1);
					break;
				}
				case 2: {
					setRingtoneFromTrack(position, 2);
					break;
				}
				case 3: {
					setRingtoneFromTrack(position, 4);
					break;
				}
			}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
}

// Sets the play order on both this activity's playlist and the service's playlist (which may be
// the same object), then persists it, so getPlaylistMode returns it for later playlists.
private void setPlaylistMode(Playlist.PlayOrder playOrder, String modeToast)
{
if (playlist != null)
	{
	playlist.playOrder = playOrder;
	}
Playlist serviceModeList = null;
if (audioService != null)
	{
	serviceModeList = audioService.getPlaylist();
	}
if (serviceModeList != null)
	{
	serviceModeList.playOrder = playOrder;
	}
// commit writes synchronously, so the stored value is in place before any later read.
SharedPreferences prefs = getAudioPreferences();
if (prefs != null)
	{
	SharedPreferences.Editor editor = prefs.edit();
	if (editor != null)
		{
		editor.putString("PLAYLIST_MODE", playOrder.name());
		editor.commit();
		}
	}
if (modeToast != null && modeToast.length() > 0)
	{
	showToast(modeToast);
	}
}


// The service applies the repeat mode through its own setter; the local playlist field is updated
// directly, and the mode is persisted under "REPEAT_MODE".
private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeToast){

if (audioService != null)
	{
	audioService.setRepeatMode(repeatMode);
	}
if (playlist != null)
	{
	playlist.repeatMode = repeatMode;
	}

SharedPreferences prefs = getAudioPreferences();
if (prefs != null)
	{
	SharedPreferences.Editor editor = prefs.edit();
	if (editor != null)
		{
		editor.putString("REPEAT_MODE", repeatMode.name());
		editor.commit();
		}
	}

if (modeToast != null && modeToast.length() > 0)
	{
	showToast(modeToast);
	}
}


private ServiceHolder cacheServiceTask;


// Before API 23 there is no runtime write-settings check, so access counts as granted.
private boolean canWriteSettings(){
	return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
}

private AudioServiceReceiver audioServiceReceiver;


// Handles playback broadcasts from the audio service, but only while the service holds a playlist
// matching this one; broadcasts about another list are ignored.
public class AudioServiceReceiver extends BroadcastReceiver
{

@Override
public void onReceive(Context context, Intent intent)
	{
	String action = intent.getAction();
				if (!isCurrentPlaylistPlaying())
					{
					return;
					}
				if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action))
					{
					// A missing or unknown state name makes PlaybackState.valueOf throw.
					String stateReason = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
					int playerType = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateReason);
					String title;
					switch (state)
						{
						// Paused shows the play button and starts the blinking time display.
						case Paused:
							{
							updatePlayPauseButtons(false);
							if (blinkController != null)
								{
								blinkController.start();
								}
							break;
							}
					// Preparing shows the new title, shows the pause button, stops blinking with
					// the time visible, and resets the progress to "0:00".
					case Preparing: {
						if (audioService != null) {
							title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

						// Playing refreshes the title, time and progress loop through
						// updatePlaybackUi.
						case Playing:{
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null)
								{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
								}
							break;
							}
					// Stopped resets the seek bar and time, shows the play button, and clears the
					// title unless it already shows the no_track placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
					}

				// Every state change redraws the list, so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					}
				else
					{
					int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
					}
				}
			else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				// An empty now-playing text shows the no_track placeholder; when the service is
				// stopped, the title is cleared instead of showing a new text.
				String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
					nowPlayingText = getString(R.string.no_track);
					}
				else
					{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
							nowPlayingText = "";
							}
						}
					}

				setTrackTitle(nowPlayingText);

				}
			else if (!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)
					&& "com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action))
				{
				String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					{
					setTrackTitle(errorMessage);
					}
				}

	}

}


// The text is kept in statusText, so it survives recreation and can be compared against the
// no_track placeholder.
private void setTrackTitle(String title){
statusText = title;
if (trackTitleView == null){
	trackTitleView = (TextView)findViewById(R.id.track_title);

}if (trackTitleView != null){
	trackTitleView.setText(title);
}
}


// Selects the track locally, then asks the service to play it. Nothing is sent when the adapter
// has no item at that index or the service is not bound.
private void playTrack(int index) {
	if (playlist != null) {
		playlist.setCurrentIndex(index);
	}

	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
	if (item != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the cached view makes the next updatePlaybackUi fetch and show the new title,
		// because it sets the title only while this reference is null.
		trackTitleView = null;
		// When not yet bound, the same play intent is used to bind; onServiceConnected then
		// refreshes the UI.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}

	}
}

// Connects to AudioService through its binder's weak service reference, reconciles playlists, and
// starts any waiting autoplay.
private ServiceConnection playerConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		serviceBound = true;
		updatePlaybackUi();

		// Reconnecting to a paused service resumes the blinking time display.
		if (audioService != null) {
			if (isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
		}

		if (playlist != null && audioService != null) {
			Playlist mediaListForService = audioService.getPlaylist();
			// An empty service gets this activity's list; if the service already holds the same
			// list, the activity adopts the service's instance, so indices and state are shared.
			if (mediaListForService == null || mediaListForService.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			} else if (playlist.isSameAs(mediaListForService)) {
				playlist = mediaListForService;
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mediaListForService);
				}
			}


			// An autoplay request from the intent wins over the generic start of track 0, and both
			// flags are cleared once one of them has run.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				startPlaybackPending = false;
			} else if (startPlaybackPending) {
				playTrack(0);
				startPlaybackPending = false;
			}


		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceBound = false;
	}
};

// On connection the cache service opens its cache files, and a fresh CacheSyncTask reconciles them
// with the playlist.
private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		cacheBound = true;
		audioCacheService.openCache("audio_cache.dat");
		audioCacheService.requestLoad("Radio249573_cache.dat");
		cacheTask = new CacheSyncTask();
		cacheTask.activity = Radio249573.this;
		cacheTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheBound = false;
		cacheServiceTask = null;
	}
};



// Binds both services and registers the three local receivers. Each step is guarded, so repeated
// onStart calls without an onStop do not bind or register twice.
@Override
protected void onStart()
	{
	super.onStart();

		// The stored player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

	// The START action with player type 3 is sent only when binding; the service is created with
	// BIND_AUTO_CREATE if needed.
	if (!serviceBound && !serviceBindRequested)
		{
		serviceBindRequested = true;
		Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	// bindService returns false when the cache service cannot be bound, leaving cacheBound false
	// so the next onStart tries again.
	if (!cacheBound)
		{
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

	if (audioServiceReceiver == null)
		{
		IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
		filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
		filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
		filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
		filter.addCategory("android.intent.category.DEFAULT");
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
			{
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

	if (setRingtoneReceiver == null)
		{
		IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
		filter.addCategory("android.intent.category.DEFAULT");
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null)
			{
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

	if (playlistManagerReceiver == null)
		{
		IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.ERROR");
		filter.addCategory("android.intent.category.DEFAULT");
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null)
			{
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	// The UI is updated at once from a service that is already bound; otherwise onServiceConnected
	// does it later.
	updatePlaybackUi();
	}

// Refreshes the title, time and play/pause buttons from the service, but only when the service
// holds this activity's playlist.
private void updatePlaybackUi() {
	if (audioService != null) {
		if (isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is set only when the cached view is null, which playTrack and onStop
				// arrange on purpose.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(formatTime(position));
				} else {
					setCurrentTime("0:00");
				}

				// This starts the once-a-second progressUpdater loop.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}

// The pause button shows only while playing this activity's playlist, and the play button
// otherwise; the stop button is left alone.
private void updatePlayPauseButtons(boolean isPlaying) {
	{
		boolean isPlayingList = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

}

// Saves an expandable playlist unless the manager is already saving or expanding, cancels the
// cache scan, unbinds both services, unregisters the receivers, and drops the view references so
// they are looked up again after restart.
@Override
protected void onStop()
	{
	super.onStop();
		// An expansion started by expandPlaylist already saves its result, since its intent sets
		// SAVE_AFTER_EXPANDING.
		if (playlistExpandable)
			{
			if (!com.QuariRio.RadioPlayer.Radio249573_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
			}
	if (cacheTask != null)
		{
		cacheTask.cancel(true);
		cacheTask = null;
		}
	if (serviceBound)
		{
		unbindService(playerConnection);
		serviceBound = false;
		serviceBindRequested = false;
		}
	if (cacheBound)
		{
		unbindService(cacheConnection);
		cacheBound = false;
		}

	if (audioServiceReceiver != null)
		{
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
		}
	if (setRingtoneReceiver != null)
		{
		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
		}
	if (playlistManagerReceiver != null)
		{
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
		}
	// The seek bar reference is dropped here, so the Stopped broadcast and progressUpdater look it
	// up again.
	trackTitleView = null;
	seekBar = null;
	hideRefreshIndicator();
	}


// -1 means no swatch: the controls background then keeps its colour, while the protected colour is
// still applied to the controls.
@Override
protected void onToolbarSwatchReady(int swatchRgb, int swatchProtectedRgb)
	{
	if (swatchRgb != -1)
		{
		toolbarBackground = swatchRgb;
		{
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarBackground);
			}
		}

		}
	applyToolbarColor(swatchProtectedRgb);
	}


@Override protected void onUserLeaveHint()
    {

    }


// Has the playlist manager rebuild the list from the track resource arrays. The manager receives a
// base playlist carrying the same path, id and play order as the fixed list, plus the resource
// ids, and saves the result to the JSON file afterwards.
private void expandPlaylist() {
	Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249573_PlaylistManager.class);
	// The base list must carry the class name as its id, or isSameAs cannot match it with the
	// service's list later.
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.path = "Radio249573/radio_playlist_888861_605259_249573";
	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
	builder.playOrder = getPlaylistMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.id = getClass().getName();
	com.QuariRio.RadioPlayer.Radio249573_PlaylistManager.setCurrentPlaylist(builder.build());
	int resId = R.array.Radio249573_track_files;
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", resId);
	resId = R.array.Radio249573_track_titles;
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", resId);
	resId = R.array.Radio249573_track_descriptions;
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
	resId = R.array.Radio249573_track_types;
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249573_playlist.json");
	intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	this.startService(intent);
	this.updateRefreshMenuItem();
}

@Override
protected void setContentView()
	{
	setContentView(R.layout.audio_main);
	}

// Negative positions are ignored; any other tap plays that track.
@Override
public final void onItemClick(int position)
	{
	if (position < 0)
		{
		return;
		}
	playTrack(position);
	String actionName = getAnalyticsEventName();
	String actionValue = getActivityTitleForAnalytics();
	}


// Each menu item carries the track position as its item id and the action as its group id, which
// onContextItemSelected decodes.
@Override
public final void onCreateContextMenu(ContextMenu contextMenu, int position)
	{
	if (this.playlist != null) {
		// Invalid positions get no menu entries; the track info entry needs a non-null item.
		if (playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
				{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// The ringtone entry also requires telephony, since hasPhoneService is false on
			// devices with phone type NONE.
			if (ringtoneAllowed && hasPhoneService())
				{
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

			if (notificationAllowed)
				{
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

			if (alarmAllowed)
				{
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

			if (shareAllowed)
				{
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}



private PlaylistManagerReceiver playlistManagerReceiver;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{

@Override
public void onReceive(Context context, Intent intent)
	{
	}

}


// Receives playlist manager results: a loaded or expanded list replaces this activity's list, a
// failed load triggers an expansion, and an expansion error hides the refresh spinner.
public class PlaylistManagerReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
	{
	final String action = intent.getAction();
	// replaceCurrent is computed before the playlist field changes, so it reflects whether the
	// service held no list or the one being replaced.
	boolean isLoaded = "com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
	Playlist newPlaylistData;
	boolean replaceCurrent;
	if (isLoaded)
		{
		replaceCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.PlayOrder playOrder = getPlaylistMode();
		newPlaylistData = com.QuariRio.RadioPlayer.Radio249573_PlaylistManager.getCurrentPlaylist();
			if (newPlaylistData != null)
				{
				// Every new list starts with repeat OFF and the persisted play order, whatever the
				// saved file contained.
				playlist = newPlaylistData;
				playlist.repeatMode = repeatMode;
				playlist.playOrder = playOrder;
				syncServicePlaylist(playlist);
				refreshAdapter();

				// A loaded list is saved back at once; the expanded case below omits this because
				// the expansion request already saves.
				savePlaylist();
				if (replaceCurrent)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					}
				updatePlaybackUi();
				if (audioService != null)
					{
					if (isCurrentPlaylistPlaying())
						{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
							if (blinkController != null)
								{
								blinkController.start();
								}
							}
						}

					}
				}
		}
	else if ("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
		// When there is nothing to load, the list is rebuilt from resources.
		expandPlaylist();
		}
	else if ("com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
		replaceCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.PlayOrder playOrder = getPlaylistMode();
		newPlaylistData = com.QuariRio.RadioPlayer.Radio249573_PlaylistManager.getCurrentPlaylist();
			if (newPlaylistData != null)
				{
				playlist = newPlaylistData;
				playlist.repeatMode = repeatMode;
				playlist.playOrder = playOrder;
				syncServicePlaylist(playlist);
				refreshAdapter();

				if (replaceCurrent)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					}
				}

		// The spinner is hidden even when the manager returned no playlist.
		hideRefreshIndicator();
		}
	else if (!"com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&& "com.QuariRio.RadioPlayer.Radio249573.PlaylistManager.broadcast.ERROR".equals(action))
		{
		String errorStatus = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
		if (errorStatus != null)
			{
			// An unknown status name makes valueOf throw; only ERROR_EXPANDING changes the UI, by
			// hiding the spinner.
			PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
			switch (status)
				{
				case ERROR_EXPANDING:
					{
					hideRefreshIndicator();
					break;
					}
				case ERROR_LOADING:
					{

					break;
					}
				case ERROR_SAVING:{

					break;
					}
				default:
					{
					break;
					}
				}
			}
		}
	}
}

// Play order and repeat mode live in this named preferences file, apart from the activity-private
// preferences used for the scroll position.
private SharedPreferences getAudioPreferences()
	{
	return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
	}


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

// Accepts only the RingtoneManager types 1, 2 and 4 and throws for anything else, so callers must
// pass the mapped type, not the group id 3.
private String getRingtoneTypeLabel(int type)
	{
	int id;
	switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			{
			id = R.string.ringtone;
			break;
			}
		case RingtoneManager.TYPE_NOTIFICATION:
			{
			id = R.string.notification_sound;
			break;
			}
		case RingtoneManager.TYPE_ALARM:
			{
			id = R.string.alarm_sound;
			break;
			}
		default:
			{
			throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	return getString(id);
	}


// Starts SetRingtoneService for a stored, non-live track; a failed check shows a toast instead.
private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
	{
	// Without mounted external storage nothing proceeds, and the message names the requested sound
	// type.
	boolean haveExternal = "mounted".equals(Environment.getExternalStorageState());
	if (haveExternal)
		{
		if (playlist != null)
			{
			AudioItem track = null;
			boolean valid = playlist.isValidIndex(trackIndex);
			if (valid)
				{
				track = playlist.getItem(trackIndex);
				}
			valid = track != null;
			if (valid)
				{
				// Live streams cannot become ringtones.
				if (track.type.isLive())
					{
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				else
					{
					// Without telephony only the phone ringtone is refused; notification and alarm
					// sounds still proceed.
					valid = hasPhoneService();
					if (valid)
						{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", track);
						setRingtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
						}
					else
						{
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);

							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						else
							{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", track);
							setRingtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
							}
						}
					}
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
		String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

private SetRingtoneReceiver setRingtoneReceiver;


// The time view is looked up lazily, so calls made before the controls exist do nothing.
private void setCurrentTime(String timeNow)
	{
	if (currentTimeView == null)
		{
		currentTimeView = (TextView)findViewById(R.id.time_current);
		}
	if (currentTimeView != null)
		{
		currentTimeView.setText(timeNow);
		}
	}


// Despite the name, this is true whenever the bound service holds a playlist matching this one,
// whatever its playback state.
private boolean isCurrentPlaylistPlaying(){
	boolean isPlaying = false;
	if (audioService != null && playlist != null) {
		isPlaying = playlist.isSameAs(audioService.getPlaylist());
	}
	return isPlaying;
}


// Stores the request, then asks the user to open the system write-settings screen;
// onActivityResult resumes or drops the request.
private void requestWriteSettingsPermission(final int type, int position){
	pendingRingtoneType = type;
	pendingTrackIndex = position;
	showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.QuariRio.RadioPlayer"));
							// The result arrives in onActivityResult under code 50.
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});

	}


// Posts the track info dialog once the metadata lookup has finished
void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
	// The pending lookup is cleared at once; the dialog swap is posted to the handler, so it runs
	// after the calling callback returns.
	pendingTask = null;
	pendingItem = null;
	if (handler != null)
		{
		handler.post(new Runnable()
			{
			@Override
			public void run()
				{
				// The progress dialog is removed before the info dialog is shown, so at most one
				// of them is visible.
				removeDialog(3);
				setTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewMetadata(item.url);
				}
			});
		}
	}


// Copies item and stream info into the dialog fields. Artist, album and year are cleared because
// stream info carries none of them.
private void setTrackInfo(AudioItem item, StreamInfo info)
	{
	String shoutcastText;
	// The empty info is recognised by reference comparison with StreamInfo.empty().
	if (info != null && info != StreamInfo.empty())
		{
		String separator = System.getProperty("line.separator");
		// The song title goes under the item title after a blank line; for example "Station" and
		// "Song" give "Station", an empty line, then "Song", joined with the platform line
		// separator.
		trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
		// The stream text is five lines: online status, current and unique listeners, peak
		// listeners, maximum listeners and bitrate.
		shoutcastText = new StringBuilder()
				.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
	else
		{
		trackTitle = item.title;
		shoutcastText = "";
		}
	trackShoutcast = shoutcastText;
	trackArtist = "";
	trackAlbum = "";
	trackYear = "";
	trackDescription = item.description;
	}


// The same listener serves the OK and Cancel buttons, so it tells them apart by the which
// argument.
private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


// Hands a freshly loaded playlist to the audio service, keeping the current track position where possible
private void syncServicePlaylist(Playlist newPlaylist)
	{
	// A newly loaded list goes to the service with the service's current track and playback state
	// kept where possible.
	if (audioService != null && newPlaylist != null)
		{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			{
			Playlist.init();
			// In both shown callers the playlist field already refers to newPlaylist. If the
			// service list neither matches it nor counts as the same list, the method returns
			// without handing anything over.
			if (!servicePlaylist.matches(playlist))
				{
				if (!servicePlaylist.isSameAs(newPlaylist))
					{
					return;
					}
				// The service's own index is kept when the item at that index is still its current
				// item; otherwise the current item is searched for in the new list, first by item
				// and then by URL.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
				// An index of -1 or an out-of-range index leaves the new list's selection
				// unchanged.
				if (newPlaylist.isValidIndex(index))
					{
					newPlaylist.setCurrentIndex(index);
					}
				}
			// The playback state is copied so that rows and savePlaybackState reflect what the
			// service is doing.
			newPlaylist.playbackState = audioService.getState();
			}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
		}
	}


// One Toast instance is reused, so a new message replaces the one showing instead of queueing
// behind it.
private void showToast(String message)
	{
	if (message != null && message.length() > 0)
		{
		if (toast == null)
			{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
		if (toast != null)
			{
			toast.setText(message);
			toast.show();
			}
		}
	}


// Tints the play, pause and stop icons and colours the title and time text. -1 takes the text
// colour of the toolbar theme; if that theme attribute does not resolve, the previous controlColor
// stays.
private void applyToolbarColor(int color)
	{
	if (color == -1)
		{
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			{
			color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			controlColor = color;
			}
		}
	else
		{
		controlColor = color;
		}
	// The secondary colour falls back to the control colour and becomes the theme's tint when the
	// toolbar theme resolves.
	controlSecondaryColor = controlColor;
	int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	if (toolbarThemeResId != 0)
		{
		controlSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), controlColor);
		}
	ImageView playView = (ImageView)findViewById(R.id.play);
	if (playView != null)
		{
		playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	ImageView pauseView = (ImageView)findViewById(R.id.pause);
	if (pauseView != null)
		{
		pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	TextView titleView = (TextView)findViewById(R.id.track_title);
	if (titleView != null)
		{
		titleView.setTextColor(controlColor);
		}
	TextView timeView = (TextView)findViewById(R.id.time_current);
	if (timeView != null)
		{
		timeView.setTextColor(controlColor);
		}
	ImageView stopView = (ImageView)findViewById(R.id.stop);
	if (stopView != null)
		{
		stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}


// Order of precedence: the persisted PLAYLIST_MODE, then the current playlist's order, then the
// service's order, then SEQUENTIAL.
private Playlist.PlayOrder getPlaylistMode()
	{
	Playlist.PlayOrder playOrder = null;
	// A stored name that matches no PlayOrder constant makes valueOf throw.
	String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
	if (savedMode != null)
		{
		playOrder = Playlist.PlayOrder.valueOf(savedMode);
		}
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


// A missing TelephonyManager counts as having phone service; only phone type NONE returns false.
private boolean hasPhoneService()
	{
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


// Shows the refresh spinner by expanding the item's action view; without a menu item it records
// progressPending, so onCreateOptionsMenu shows the spinner later.
private void updateRefreshMenuItem()
	{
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
	progressPending = pending;
	}


// Collapses the spinner and clears the pending flag, so a later menu rebuild does not show it
// again.
private void hideRefreshIndicator()
	{
	if (refreshMenuItem != null)
		{
		MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	progressPending = false;
	}


	// Receives track metadata for an asset or remote item and fills the activity's info fields
	// before showing dialog 2.
	static final class TrackInfoCallback implements TrackInfoListener {
		
		TrackInfoCallback(Radio249573 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		final Radio249573 radio;
		final AudioItem item;

		@Override
		public final void onTrackInfo(final TrackInfo track) {
			// The progress dialog is removed and the pending state cleared before the info dialog
			// opens.
			radio.removeDialog(3);
			radio.pendingTask = null;
			radio.pendingItem = null;
			radio.trackTitle = item.title;
			// A null result still shows the dialog, with the title and description but blank
			// artist, album and year.
			if (track != null) {
				radio.trackArtist = track.artist;
				radio.trackAlbum = track.album;
				radio.trackYear = track.year;
			} else {
				radio.trackArtist = "";
				radio.trackAlbum = "";
				radio.trackYear = "";
			}
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			radio.showingTrackInfo = true;
			radio.trackInfoScrollY = 0;
			radio.showDialog(2);
		}
	}

	// Posted when the progress dialog is prepared without an item; it closes that dialog and shows
	// an error toast.
	static final class NoItemRunnable implements Runnable {
		NoItemRunnable(Radio249573 radio) {
			this.radio = radio;
		}

		final Radio249573 radio;

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
