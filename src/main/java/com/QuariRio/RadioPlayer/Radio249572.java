/*
 * Shows a playlist of radio and audio tracks in a RecyclerView with play, pause and stop controls,
 * and keeps that screen in step with a bound AudioService and AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them. The playlist is built directly from string-array resources, or, when those resources are
 * expandable, loaded and expanded by Radio249572_PlaylistManager, which answers through
 * PlaylistManagerReceiver. Playback commands reach the service as startService intents. State,
 * position and now-playing broadcasts come back through AudioServiceReceiver, which updates the
 * title, time, seek bar and buttons.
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
import android.graphics.Color;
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

public class Radio249572 extends AndromoActivity 
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean enabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * Applies the audio service's local broadcasts, registered in onStart, to the controls. It
	 * acts only while the service holds a playlist that isSameAs this activity's, so broadcasts
	 * about another playlist leave the screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The playlist check comes before the action check, so TRACK_CHANGED and ERROR
			// broadcasts about another playlist are dropped as well.
			if (isPlayingCurrentPlaylist()) {
				if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
					intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
					// A state name that is not a PlaybackState constant makes valueOf throw
					// IllegalArgumentException, and a missing extra gives null, which makes it
					// throw NullPointerException.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// A new track is starting: show its now-playing text, switch to the pause
						// button, stop any blinking left over from a pause and reset the progress
						// to zero.
						case Preparing:
							if (audioService != null) {
								String nowPlaying = audioService.getNowPlayingText();
								setTrackTitle(nowPlaying);
							}
							updatePlayButtons(true);
							// The blinker toggles timeText's visibility, so stopping it can leave
							// the time hidden. Forcing it visible after stop() prevents that.
							if (blinker != null && timeText != null) {
								blinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Playing:
							updateProgressUi();
							updatePlayButtons(true);
							if (blinker != null && timeText != null) {
								blinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							break;
						// While paused, the time display blinks until a Preparing, Playing or
						// Stopped broadcast stops the blinker.
						case Paused:
							updatePlayButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							// seekBar is looked up lazily only here and is cleared in onStop, so
							// the first Stopped broadcast after a restart finds it again.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinker != null && timeText != null) {
								blinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							// statusText holds the last title set. It is blanked unless it already
							// shows the no-track text or is still null.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// After any state change the whole list is redrawn so the row indicators
					// follow the new state. recyclerView is set in onCreate, before onStart
					// registers this receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
					// A missing extra counts as position 0. The position is shown as text even
					// when there is no seek bar.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no-track string. A non-empty text that
					// arrives while the service is stopped blanks the title instead, unless the
					// title already shows the no-track string, which matches the Stopped branch
					// above.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
										statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				} else if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title. A null message leaves the title
					// as it was.
					String errorMessage = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
		
	}
	
	/**
	 * Handles Radio249572_PlaylistManager's results. A loaded or expanded playlist replaces the
	 * current one, a missing saved playlist triggers expansion, and an expand error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is taken before playlist is replaced, because isSameAs must
				// compare the service's playlist with the old instance. A null service playlist
				// counts as a match, so the service takes the freshly loaded one.
				boolean isPlayingCurrent = (audioService != null &&
												((audioService.getPlaylist() == null) ||
																audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is set to OFF on every load. The play order comes from the stored shuffle
				// preference through getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static holder, not through the
				// intent. A null result leaves the current playlist and the list unchanged.
				Playlist loadedPlaylist = Radio249572_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					// adjustLoadedPlaylist runs before refreshList so the list already shows the
					// current index carried over from the service.
					adjustLoadedPlaylist(playlist);
					refreshList();
					// Saving right after the load writes the playlist back with the repeat and
					// play order just applied.
					savePlaylist();
					if (isPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgressUi();
					// Replacing the list does not touch the blinker, so a session of this playlist
					// that is already paused starts blinking again here.
					if (audioService != null &&
										isPlayingCurrentPlaylist() &&
										(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the playlist is built again from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, except nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean isPlayingCurrent = (audioService != null &&
											((audioService.getPlaylist() == null) ||
																	audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio249572_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					adjustLoadedPlaylist(playlist);
					refreshList();
					if (isPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no playlist came back.
				hideRefreshIndicator();
			} else if ("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw. Of
					// the statuses listed, only an expand error changes the UI, by stopping the
					// refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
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
	 * Makes a background pass over the playlist that brings cache entries in line with the files
	 * on storage and with the playback state, then redraws the list if any entry changed. The
	 * activity field must be set before execute(), as cacheConnection does. doInBackground runs on
	 * a worker thread, and onPostExecute runs on the main thread.
	 */
	final class TrackCacheTask extends AsyncTask {
		Radio249572 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist reference is read once, so a playlist that is replaced during the pass
			// is not seen by it.
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if (playlist != null && activity.cacheService != null) {
				// Storage and network state are sampled once per pass, not once per item.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean isDownloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, rows are compared with AudioItem.empty()
					// instead of the service's item. The current-item updates further down also
					// require isPlayingThisPlaylist, so they do not run in that case.
					AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int MAX_ROWS = playlist.size();
					for (int i = 0; i < MAX_ROWS; i ++) {
						// onStop calls cancel(true), and this per-row check ends the pass early.
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String fromURL = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if (activity.cacheService.isDownloaded(fromURL)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromURL);
								// A saved entry loses its saved flag when storage is unavailable
								// or its file no longer exists.
								if (cacheItem.saved) {
									if (! (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.cacheService.setSaved(fromURL, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setSaved(fromURL, true);
									} else {
										activity.cacheService.setStatus(fromURL, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// a queued download may start now
								if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (! audioItem.type.isLive()) {
											activity.cacheService.downloadFile(audioItem.url);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
																cacheState == CacheItem.CacheState.STREAMING) &&
																(! isPlayingThisPlaylist || ! isCurrentItem)) {
									// A row still marked playing or streaming that is not the
									// service's current item in this playlist is marked STOPPED.
									activity.cacheService.setStatus(fromURL, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							if (isPlayingThisPlaylist && isCurrentItem) {
								// keep the cache service updated with the playback state
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromURL, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(fromURL, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									// Paused is recorded as PAUSED. A service that is neither
									// playing nor paused leaves the current item's status as it
									// was.
									activity.cacheService.setStatus(fromURL, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the saved and downloaded reconciliation
					// runs. Playing and streaming marks are left alone.
					final int MAX_ROWS = playlist.size();
					for (int i = 0; i < MAX_ROWS; i ++) {
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String fromURL = audioItem.url;
							if (activity.cacheService.isDownloaded(fromURL)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromURL);
								if (cacheItem.saved) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
										// A saved entry whose file still exists needs no change.
										continue;
									}
									activity.cacheService.setSaved(fromURL, false);
									modified = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setSaved(fromURL, true);
									} else {
										activity.cacheService.setStatus(fromURL, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The result tells onPostExecute whether any cache entry was changed.
			return new Boolean(modified);
		}
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or a pass with no changes skips the redraw.
			Boolean modified = (Boolean)result;
			if (! isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// used to call into the music service
	private AudioService audioService;
	/**
	 * serviceBinding is set when a bind is requested and serviceBound when it connects. onStart
	 * checks both so that no second bind is requested while one is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, takes the service from the binder, refreshes the controls, then reconciles the
	 * playlists. A pending autoplay runs last, once both a playlist and the service are available.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder audioBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioBinder.serviceReference.get();
			serviceBound = true;
			updateProgressUi();
			// A session already paused on this playlist starts blinking its time as soon as the
			// activity reconnects.
			if (audioService != null &&
									isPlayingCurrentPlaylist() &&
									(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// When the service holds a different, non-empty playlist, neither branch runs. The
			// activity keeps its own list and the other playlist keeps playing.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// hand our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(audioServicePlaylist)) {
					// take over the service's copy of our playlist
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				// A track index from the start intent wins over autoPlayPending. The return skips
				// the second check because both flags are cleared first.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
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
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
		
	};
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect, opens the cache file, asks the service to load this activity's cache list, then
	 * starts a TrackCacheTask. The task is kept in pendingTask so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
			cacheBound = true;
			cacheService.openCache("audio_cache.dat");
			cacheService.requestLoad("Radio249572_cache.dat");
			pendingTask = new TrackCacheTask();
			pendingTask.activity = Radio249572.this;
			pendingTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
		
	};
	
	// playlist elements available for saving
	private Playlist playlist;
	private ServiceHolder pendingLoader;
	
	// control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeText;
	private TextView trackTitleText;
	private SeekBar seekBar;
	private boolean blinkState = false;
	/**
	 * Each tick flips timeText between visible and invisible, and blinkState holds the phase for
	 * the next tick. The receivers call start() on pause and stop() on prepare, play and stop,
	 * then force the time visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeText != null) {
				timeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = ! blinkState;
			}
		}
	});
	
	// track the playback progress
	private final Handler handler = new Handler();
	/**
	 * Reads the service position and shows it, with -1 shown as 0:00. While the service is
	 * playing, it reposts itself one second later, so the loop ends by itself once playback pauses
	 * or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeCodeString = TimeFormatter.format(position);
						setTimeText(timeCodeString);
					} else {
						// -1 goes to the seek bar unchanged. ProgressBar clamps progress into its
						// range, so the bar shows 0.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar, the same runnable is reposted through timeText instead.
					int position = audioService.getPosition();
					if (position != -1) {
						String timeCodeString = TimeFormatter.format(position);
						setTimeText(timeCodeString);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Holds the last text passed to setTrackTitle. It is saved across recreation and compared with
	 * the no-track string by the receivers.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Color.WHITE is 0xFFFFFFFF, and subtracting 0x20000000 gives 0xDFFFFFFF: alpha 0xDF is 223 of
	 * 255, about 87%.
	 */
	private int primaryColor = Color.WHITE - 0x20000000;  // 87% white
	private int tintColor = Color.WHITE - 0x20000000;    // 87% white
	/**
	 * True when the resource arrays need the manager to expand them. It chooses between a manager
	 * load and a direct resource build, and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int rotation = -1;
	private int toolbarColor;
	/**
	 * Track index from the start intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, by onServiceConnected or by refreshList, whichever first finds both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	
	// used while requesting permissions for menu commands
	private int pendingTrackType = -1;
	/**
	 * Both fields hold -1 when no request is pending. They are set before a write-settings or
	 * storage permission request and cleared once it is answered or refused.
	 */
	private int pendingTrackIndex = -1;
	
	// show the pause button instead of the play button while this playlist is playing
	private void updatePlayButtons(boolean stateChanged) {
		// The argument gates the check: false shows the play button even while this playlist is
		// current. Play and pause are shown one at a time by switching between VISIBLE and GONE.
		boolean isCurrentlyPlaying = stateChanged && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentlyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentlyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * -1 means unset. onCreate fills it from AppTitles.getDefaultId, and it is passed to
	 * AppTitles.getTitle for the fallback share text.
	 */
	private int accentColor = -1;
	
	// on-demand dialog support
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when the options menu is built with refreshNeeded, and null otherwise. In that case
	 * spinner requests are remembered in refreshSpinning.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private View trackInfoView;
	/**
	 * Track info dialog state. It is written in onSaveInstanceState and read back in onCreate, so
	 * after recreation the dialog reappears with the same text and scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is loading. It is set before showDialog(3) and cleared when the
	 * info is shown or the load is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Set by TrackLoadCallback when stream info comes back empty or fails with code -1 or -3. A
	 * live item whose URL equals it is shown without fetching again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop.
	 * The null checks in onStart keep them from being registered twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private TrackCacheTask pendingTask;
	
	// For blocking menu actions where we're not allowed to.
	private boolean ringtoneAllowed = false;
	/**
	 * Each flag gates both adding its context menu entry and handling that entry in
	 * onContextItemSelected.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	// show the share action in the options menu
	private boolean shareShown = true;
	
	/**
	 * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification or alarm constant.
	 */
	private String getRingtoneTypeName(int type) {
		int typeNameId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}
	
	// Analytics support.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio249572_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * Lower-casing the constant gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the controls and the list, restores the dialog and refresh state from the bundle,
	 * then obtains a playlist: from the manager when the resources are expandable, or directly
	 * from resources otherwise. If the manager is still busy, no new request is made and the
	 * result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249572_activity_title);
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with its own id instead of the stub's id.
			controlsViewStub.setInflatedId(View.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if (controlsView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if it is not cached yet, the same lazy pattern every view
		// accessor in this activity follows.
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
		
		if (accentColor == -1) {
			accentColor = AppTitles.getDefaultId(this);
		}
		
		boolean restoringTrackInfo;
		// restoringTrackInfo is true when the dialog was open or a track info load was under way.
		// It later changes the age limit passed to loadPlaylist.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, exactly as spelled
			// there.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text at once, without waiting for a service broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// If the manager is already loading or expanding, no new request is started. Its result
		// arrives through PlaylistManagerReceiver once onStart registers it.
		if (! Radio249572_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
																R.array.Radio249572_track_types,
																R.array.Radio249572_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A fresh start passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. While
				// track info is shown or being restored, it passes 0 instead.
				long maxAgeMillis = (! showingTrackInfo && ! restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable resources are built into the playlist right here, with the same
				// path, id, load mode and play order that expandPlaylist uses for its prototype.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio249572/radio_playlist_888861_605259_249572";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249572_track_files,
									R.array.Radio249572_track_titles,
									R.array.Radio249572_track_descriptions,
									R.array.Radio249572_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// After recreation, the flags restored from the bundle are kept. Only a fresh start
			// works them out again from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
																	R.array.Radio249572_track_types,
																	R.array.Radio249572_track_files);
				refreshNeeded = playlistExpandable;
			}
			// With no menu yet, this only records refreshSpinning, so onCreateOptionsMenu starts
			// the spinner later.
			if (Radio249572_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColor resolve the color from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	/**
	 * Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while that
	 * info loads. Both are managed dialogs, so onPrepareDialog fills or starts them each time they
	 * are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and its scroll view.
				return new AlertDialog.Builder(this)
										.setCancelable(true)
										.setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public final void onClick(DialogInterface dialogInterface, int which) {
												// Closing the dialog either way clears
												// showingTrackInfo, so the dialog is not brought
												// back after recreation.
												showingTrackInfo = false;
											}
										})
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public final void onCancel(DialogInterface dialogInterface) {
												showingTrackInfo = false;
											}
										})
										.create();
			case 3: {
				// progress dialog while the track info is loading
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running info task and clears the pending item.
				// removeDialog drops the managed instance so it is rebuilt the next time. If no
				// task is running, nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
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
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The list scroll position and the playback state are stored on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * The dialog's scroll is read only while it is open. Otherwise TrackInfoScrollY is not
	 * written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		// Saving refreshSpinning lets the spinner restart once the new options menu exists.
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Binds both services and registers the three receivers. onStop undoes all of this, and the
	 * flag and null checks keep a restart from binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, Radio249572.this, AudioService.class);
			// The bind intent carries player type 3, the same value written to playerType
			// elsewhere.
			serviceIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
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
			IntentFilter intentFilter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Refreshes the controls now in case the service is already bound. Otherwise
		// onServiceConnected refreshes them.
		updateProgressUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services and removes the receivers, so broadcasts are no longer
	 * delivered while stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Radio249572_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (serviceBound) {
		 	unbindService(audioConnection);
		 	serviceBound = false;
		 	serviceBinding = false;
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
		// These views are looked up again lazily after a restart.
		trackTitleText = null;
		seekBar = null;
		// Only the local spinner state is cleared. onRestart reads the manager's status and
		// expands or reloads again.
		hideRefreshIndicator();
	}
	
	/**
	 * Cancels a running track info load and drops the service reference. Unbinding has already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * For expandable playlists, the manager's last status chooses the next step. EXPANDED starts a
	 * new expansion, SAVED reloads the saved file with a one-day age limit, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio249572_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// The pending save continues only if write access is now granted. Otherwise the
			// pending request is dropped.
			if (canWriteSettings()) {
				if (pendingTrackType != -1 && pendingTrackIndex != -1) {
					saveTrackWithPermission(pendingTrackType, pendingTrackIndex);
				}
			} else {
				pendingTrackType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Sets the text and icon color of the controls. -1 resolves the theme's toolbar text color,
	 * and opaque white, which is also the int -1, takes that branch as well. If the theme
	 * attribute is missing, primaryColor keeps its previous value, which starts at 87% white.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int colorRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorRes));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		
		tintColor = primaryColor;
		int colorRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorRes != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorRes), primaryColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * A bgColor of -1 leaves the control bar background as it is. textColor goes to
	 * applyToolbarColor, where -1 means resolve the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the info view from the
	 * trackInfo fields. For dialog 3 it starts the loader that fits the item: a stream info fetch
	 * for a live item, an asset read for a bundled file, or a remote read otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The view is filled only while showingTrackInfo is set, which showTrackInfo does just
		// before calling showDialog(2).
		if (id == 2) {
			// track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field follows the same pattern. A null or empty value hides its
				// heading, divider line and text together, so no empty section is left.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored in a post, after layout. scrollTo before the text
						// is measured could be clamped to zero.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// progress dialog: start loading the track info
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live URL equal to lastBadHtml is not fetched again. The item is shown at
					// once with the empty StreamInfo.
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackLoadCallback(this, item));
						pendingInfoTask = streamInfoTask;
						streamInfoTask.execute(item.url);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoListener listener = new TrackInfoLoadListener(this, item);
					// Asset paths are relative to the playlist folder when one is set. For
					// example, folder "radio" and url "a.mp3" open "radio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						pendingInfoTask = assetInfoTask;
						try {
							String filename = item.url;
							String folder = playlist.folder;
							if (folder != null && ! "".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							// A failed open clears the pending load and posts ShowTrackInfoTask to
							// the handler instead of running it inside onPrepareDialog.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						pendingInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.url);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new UnableToGetTrackInfoTask(this));
				}
			}
		}
	}
	
	// support for audio support menus and actions
	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds a playlist that isSameAs this one. Most
		// updates coming from the service are gated on it.
		return audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Starts the refresh spinner by expanding the action view. Without a menu item yet, it sets
	 * refreshSpinning to true so onCreateOptionsMenu calls back here. Once the item exists, the
	 * flag is cleared.
	 */
	private void updateRefreshMenu() {
		boolean startingSpinning = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startingSpinning = false;
		} else {
			startingSpinning = true;
		}
		refreshSpinning = startingSpinning;
	}
	/**
	 * Stops the spinner, if the menu exists, and clears the pending request in either case.
	 */
	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	/**
	 * Pulls the current state from the service instead of waiting for a broadcast: the title, the
	 * position and the button state. While playing, it starts the one-second progressUpdater loop
	 * through timeText.
	 */
	private void updateProgressUi() {
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleText == null) {
						// trackTitleText is null after onStop or playTrack, so the title is
						// refreshed from the service only then.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeText != null) {
							timeText.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				// Passing isPlaying() means a paused or stopped service shows the play button.
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * The text is stored in statusText first, so it is saved and restored even when the view
	 * cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}
	private void setTimeText(String timeText_) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(timeText_);
		}
	}
	/**
	 * Marks the index as current, hands the playlist to the service and sends it the play action
	 * with that index. If the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. With no adapter, or an index the adapter cannot
		// resolve, nothing is played, though the playlist's current index has already moved.
		AudioItem audioItem = (audioListAdapter != null) ? (AudioItem) audioListAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
																	null,
																	Radio249572.this,
																	audioService.getClass());
			intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updateProgressUi read the now-playing text
			// again.
			trackTitleText = null;
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}
	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it to
	 * Radio249572_playlist.json. The prototype passed through setCurrentPlaylist carries the path,
	 * id, load mode and play order. The result comes back as PLAYLIST_EXPANDED or as ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.action.EXPAND",
																null, getApplicationContext(), Radio249572_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio249572/radio_playlist_888861_605259_249572";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlistPrototype = builder.build();
		Radio249572_PlaylistManager.setCurrentPlaylist(playlistPrototype);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249572_track_files);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249572_track_titles);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249572_track_descriptions);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249572_track_types);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249572_playlist.json");
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the spinner. hideRefreshIndicator stops it on either result.
		updateRefreshMenu();
	}
	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
	 * saved first visible row and runs any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter audioListAdapter = new AudioListAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio249572);
			recyclerView.setAdapter(audioListAdapter);
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is written by savePlaybackState. When nothing is stored yet, the list
			// starts at the top row.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean isSameAsPlaylist = playlist.isSameAs(audioServicePlaylist);
				boolean isPlayingVerifiedTrack = audioService.isStopped();
				boolean isReadyForTrack = audioService.isPaused();
				// The requested track plays only if the service is stopped, or is paused on
				// another playlist. A paused session of this playlist is left alone, and the
				// request is consumed either way.
				if (isPlayingVerifiedTrack ||
									(isReadyForTrack && ! isSameAsPlaylist)) {
					// switch to the saved track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean isSameAsPlaylist = playlist.isSameAs(audioServicePlaylist);
				boolean isPlayingVerifiedTrack = audioService.isStopped();
				boolean isReadyForTrack = audioService.isPaused();
				if (isPlayingVerifiedTrack ||
									(isReadyForTrack && ! isSameAsPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * The playlist reaches the manager through the static holder. The intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.action.SAVE",
																null, this, Radio249572_PlaylistManager.class);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249572_playlist.json");
		Radio249572_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is passed on
	 * to the manager unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249572.PlaylistManager.action.LOAD",
																null, this, Radio249572_PlaylistManager.class);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249572_playlist.json");
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	// Keeps the playing position of the service's playlist in a newly loaded playlist.
	private void adjustLoadedPlaylist(Playlist loadedPlaylist) {
		// Without a bound service or a loaded playlist, nothing happens. With a service but no
		// service playlist, the loaded one is simply handed over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// Both callers pass the field playlist itself, so the matches check below also
				// compares against the loaded list.
				Playlist.init();
				if (! audioServicePlaylist.matches(playlist)) {
					if (! audioServicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the playing item.
					// Otherwise the item is looked up in the loaded list, first by the item and
					// then by its URL. For example, if the service is at 3 but the playing item
					// now sits at 5, index becomes 5. An index of -1 leaves the current index
					// unchanged.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied in any case, so savePlaybackState stores
				// it later.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// This hand-over is skipped only by the early return, when the service plays an
			// unrelated playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * A null or empty name counts as unavailable. Otherwise the cache service resolves the path,
	 * and the file must exist there.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
							&& new File(cacheService.getCachePath(fileName)).exists();
	}
	/**
	 * Each entry uses its menu group as the action and the row index as its item id, which
	 * onContextItemSelected decodes. Group 6 is track info, groups 1 to 3 are the sound types and
	 * group 4 is share.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// called by AudioListAdapter to provide context menu actions for a row in the list view
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0,
										R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with phone service.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public final void onItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		} else {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	// Continues setting a ringtone once the storage permission has been answered.
	@Override
	public void onRequestPermissionsResult(int requestCode,
																					String permissions[],
																					int[] grantResults) {
		// The request code is the track type, 1, 2 or 3, chosen in saveTrackWithPermission, and
		// pendingTrackIndex gives the row. The pending pair is cleared afterwards in every case,
		// including codes passed to the superclass.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
														&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
														&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
														&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingTrackType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Records the pending type and index. It either saves at once when storage write is already
	 * granted, or requests the permission with the track type as the request code. If a rationale
	 * is due, a dialog asks first.
	 */
	private void saveTrackWithPermission(final int trackType, final int index) {
		pendingTrackType = trackType;
		pendingTrackIndex = index;
		// On a pre-6.0 device, install-time permissions make this check return granted, so the
		// save runs at once.
		if (ContextCompat.checkSelfPermission(this,
																				Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																															Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
										new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingTrackType equals trackType here, because it was set at
								// the top of this method.
								ActivityCompat.requestPermissions(Radio249572.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingTrackType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingTrackType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingTrackType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingTrackType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
																					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					trackType);
			}
		} else {
			// Permission has already been granted
			switch (trackType) {
				// A type other than 1, 2 or 3 saves nothing, but the pending pair is still
				// cleared.
				case 1:
					saveAudioAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveAudioAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveAudioAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingTrackType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Sends the user to the system write-settings screen for this package with request code 50.
	 * onActivityResult continues the save from the pending pair.
	 */
	private void requestWriteSettingsPermission(final int trackType, final int index) {
		pendingTrackType = trackType;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
								new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingTrackType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingTrackType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingTrackType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	// functions called from menu actions
	private Playlist.PlayOrder getShuffleMode() {
		// A stored PLAYLIST_MODE wins. Without one, the order comes from this playlist, then from
		// the service, then falls back to SEQUENTIAL. A stored name that is not a PlayOrder
		// constant makes valueOf throw.
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlayOrder shuffleMode = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Sets the order directly on both the activity's and the service's playlists and stores it, so
	 * later loads pick it up through getShuffleMode. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.playOrder = mode;
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playOrder = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode is stored by enum name, so renaming a PlayOrder constant breaks
				// stored values.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before the toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Empty or null messages are ignored. The shared toast is created once with empty text and
	 * then only gets new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				int length = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", length);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * False for a null URL, or for the value last stored in lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && ! url.equals(lastBadHtml));
	}
	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode. The playlist and
	 * REPEAT_MODE in the preferences are also updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * A file shared by name. getPreferences, which holds listIndex and the playback state, is
	 * private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
																							DialogInterface.OnClickListener onclickListener,
																							DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
										.setMessage(message)
										.setPositiveButton(android.R.string.ok, onclickListener)
										.setNegativeButton(android.R.string.cancel, onclickListener)
										.setOnCancelListener(onCancelListener)
										.create()
										.show();
	}
	/**
	 * Clears the pending load at once. Then, on the main thread, it closes the progress dialog and
	 * opens the info dialog. Artist, album and year are blanked on this path, so only the title,
	 * the stream status and the description can appear.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingItem = null;
		pendingInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String title, shoutcast;
					// A null info or the shared StreamInfo.empty() marks "no metadata", and both
					// show only the item title.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						title = item.title;
						shoutcast = "";
					} else {
						// For a stream with a song title, for example item "Jazz FM" and song "So
						// What", the title is "Jazz FM", two line breaks, then "So What".
						String newline = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							title = item.title + newline + newline + streamInfo.getSongTitle();
						} else {
							title = item.title;
						}
						// The status block lists online or offline, current and unique listeners,
						// peak listeners, the maximum and the bitrate, one per line.
						shoutcast = "" +
													(streamInfo.online != 0 ?
															getString(R.string.metadata_status_online) :
															getString(R.string.metadata_status_offline)) +
													newline +
													getString(R.string.metadata_current_listeners,
																												streamInfo.currentListeners,
																												streamInfo.uniqueListeners) +
													newline +
													getString(R.string.metadata_peak_listeners,
																												streamInfo.peakListeners) +
													newline +
													getString(R.string.metadata_max_listeners,
																												streamInfo.maxListeners) +
													newline +
													getString(R.string.metadata_bitrate,
																												streamInfo.bitrate);
					}
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 if there is none, for refreshList, plus the
	 * playlist's state name and current index. Nothing is stored when the layout manager is
	 * missing.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	
	/**
	 * Before Android 6.0 (API 23), changing system settings needs no runtime grant, so this
	 * returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean hasPhoneService() {
		// false for devices without phone
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks, in this order, that external storage is mounted, that a playlist and the item exist,
	 * that the item is not live, and that a ringtone is possible on this device. Each failed check
	 * shows a long toast. Otherwise SetRingtoneService is started with the item, the folder and
	 * the sound type.
	 */
	private void saveAudioAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
																						getRingtoneTypeName(ringtoneType)),
																						Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
													getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The buttons send intents to the service through startService rather than calling its
	 * methods, and a service started this way keeps running after the activity unbinds.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands over the playlist first and asks for its current index, or 0 without a
			// playlist. Without a bound service, the tap does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
																		null,
																		Radio249572.this,
																		audioService.getClass());
				intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX",
												playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
																		null,
																		Radio249572.this,
																		audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
																		null,
																		Radio249572.this,
																		audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
																		null,
																		Radio249572.this,
																		audioService.getClass());
				startService(intent);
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
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
																		null,
																		Radio249572.this,
																		audioService.getClass());
				startService(intent);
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
			// Toggles between SEQUENTIAL and SHUFFLE and confirms the choice with a toast.
			Playlist.PlayOrder shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE,
													getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
													getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist, it starts
			// from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
				default:
					break;
			}
		}
	}
	
	/**
	 * The item id is the row index and the group is the action, as set up in onCreateContextMenu.
	 * Handled groups return true. Unknown groups, and an id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1:
					// ringtone
					if (ringtoneAllowed) {
						// Without write-settings access on 6.0 and later, the settings screen
						// comes first. The storage permission is checked only after that.
						if (canWriteSettings()) {
							saveTrackWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					// notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveTrackWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					// alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveTrackWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// share
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							// The row index comes from a menu that onCreateContextMenu built only
							// for a valid index.
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String shareText = buildNowPlayingText(selectedItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLive();
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				case 11: {
					// download and play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
							// Separate IdGenerator request codes keep the two PendingIntents
							// apart. PendingIntents with equal intents and request codes would
							// otherwise be shared.
							int requestCode = IdGenerator.next();
							Playlist listenerPlaylist = playlist;
							String streamName = selectedItem.title;
							// The play intent, plus a PendingIntent for reloading the saved
							// playlist, are wrapped together as one PendingIntent and handed to
							// the cache download. The bound service is used if present; otherwise
							// a DOWNLOAD intent with AUTOPLAY set is sent.
							Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
							intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
							if (listenerPlaylist != null) {
								intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", listenerPlaylist.id);
							}
							intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX", Radio249572_PlaylistManager.getActionPrefix());
							if (streamName != null && ! streamName.isEmpty()) {
								intent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", streamName);
							}
							Intent loadIntent = Radio249572_PlaylistManager.createLoadIntent(this, "Radio249572_playlist.json");
							int flags = 0;
							intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags));
							PendingIntent stateChangeListener = PendingIntent.getService(this, requestCode, intent, flags);
							if (stateChangeListener != null) {
								if (cacheService != null) {
									cacheService.download(selectedItem.url, false, true, stateChangeListener);
								} else {
									intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selectedItem.url);
									intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
									intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", stateChangeListener);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				} break;
				// Same download path without autoplay. The bound service is used when present, and
				// otherwise a DOWNLOAD intent is sent.
				case 12: {
					// download and play later
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(selectedItem.url);
							} else {
								Intent intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selectedItem.url);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				} break;
				case 13:
					// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.url);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing. Any other row does nothing.
				case 16:
					// pause
					if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// stop
					if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// The playing row is stopped directly on the service and its progress reset to 0,
				// if the cache service is bound. Any other row only gets its progress reset, which
				// needs the cache service. Any change redraws the list.
				case 18:
					// stop and reset the cached item
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getItemUrl(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getItemUrl(index), 0);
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
					// delete download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(selectedItem.url);
							} else {
								Intent intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", selectedItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when a
	 * refresh is needed, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareShown) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured only here. Without a refresh action it stays null, so
		// spinner calls only update the flag.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}
	/**
	 * Items handled here return true. Everything else goes to the superclass, including the
	 * shuffle items, whose supportHandled stays false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean supportHandled = false;
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				supportHandled = true;
				break;
			case R.id.refresh:
				// Refresh stores the scroll position and state first, then asks the manager to
				// rebuild the playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				supportHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					supportHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					supportHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					supportHandled = true;
				}
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, plus the current item's URL
				// when it is shareable. Next comes the playlist's current item, and if no text was
				// found, the app title.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += selectedItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(selectedItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				supportHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent_ = new Intent(audioService.getStopAction(),
																			null,
																			Radio249572.this,
																			audioService.getClass());
					startService(intent_);
				}
				supportHandled = true;
				break;
			default:
				supportHandled = false;
				break;
		}
		if (! supportHandled) {
			boolean inherited = super.onOptionsItemSelected(menuItem);
			handled = inherited;
		} else {
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Formats the title with album, artist and year in brackets, followed by the URL when the item
	 * is shareable. An item without a title uses its URL alone. For example, title "Song", album
	 * "LP" and year "1999" with no artist give "Song (LP, 1999)", wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {
		String selectedText = "";
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String shoutcast = selectedItem.year;
				boolean isAlbum = album != null && album.length() > 0;
				boolean isArtist = artist != null && artist.length() > 0;
				boolean isShoutcast = shoutcast != null && shoutcast.length() > 0;
				// The bracket appears only when at least one extra field is present. Commas go
				// only between fields that are present.
				if (isAlbum || isArtist || isShoutcast) {
					title += " (";
					boolean prevVar = false;
					if (isAlbum) {
						title += album;
						if (isArtist) {
							title += ", " + artist;
						}
						prevVar = true;
					} else if (isArtist) {
						title += artist;
						prevVar = true;
					}
					if (isShoutcast) {
						if (prevVar) {
							title += ", ";
						}
						title += shoutcast;
					}
					title += ")";
				}
				if (selectedItem.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += selectedItem.url;
				}
				selectedText = title;
			} else if (selectedItem.url != null && selectedItem.url.length() > 0) {
				selectedText = selectedItem.url;
			}
		}
		return getString(R.string.listening_to, selectedText);
	}

	/**
	 * Passes a stream info load's result back to the activity. A result shows the dialog, and the
	 * shared empty StreamInfo or error codes -1 and -3 record lastBadHtml, so the same URL is not
	 * fetched again.
	 */
	static final class TrackLoadCallback
			implements
			ItemLoadListener.Callback {
		TrackLoadCallback(
			Radio249572 activity_,
			AudioItem item_) {
			radio = activity_;
			item = item_;
		}
	
		@Override
		public final void onResult(
			StreamInfo metaData) {
			// An identity comparison: only the shared empty instance counts as no metadata.
			if (metaData == StreamInfo.empty()) radio.lastBadHtml = item.url;
			radio.showTrackInfo(item,
				metaData);
		}
	
		@Override
		public final void onError(
			String html,
			int exceptionCode) {
			// Other error codes leave lastBadHtml unchanged.
			switch (exceptionCode) {
				case -3:
				case -1:
					radio.lastBadHtml = html;
					break;
			}
		}
	
		final Radio249572 radio;
		final AudioItem item;
	}
}
