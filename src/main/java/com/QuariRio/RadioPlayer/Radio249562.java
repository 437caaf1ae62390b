/*
 * An activity that lists a radio playlist in a RecyclerView and controls playback through the
 * bound AudioService, which it drives with start-service intents and whose local broadcasts it
 * mirrors in the play/pause buttons, track title, time text and rows. The playlist is either built
 * from resource arrays at once, or fetched through Radio249562_PlaylistManager by load, expand and
 * save intents; the manager's broadcasts then replace the playlist and push it to the service. A
 * bound AudioCacheService and the background LoadCacheTask keep download state in line with files
 * on storage. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters, so the shared fields (playlist, audioService, cacheService, pending request
 * pair) are only live between those two calls.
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

public class Radio249562 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance shares it; isToolbarEnabled returns it unchanged.
	 */
	private static boolean enabledByDefault = true;	
	/**
	 * Shared checker that isParentReachable asks about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Holds the wallpaper colour from onToolbarSwatchReady, used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced each time the cache service connects, and cancelled then nulled in onStop so a
	 * finished activity never gets its result.
	 */
	private Radio249562.LoadCacheTask loadTask;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its children and
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog: captured in onSaveInstanceState, restored in
	 * onCreate and reapplied in onPrepareDialog; reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the track info dialog's content, set by fillTrackInfo,
	 * AssetInfoCallback or TrackInfoFailure and read by onPrepareDialog, where a null or empty
	 * value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
	 * recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so onDestroy and the progress dialog's cancel can stop it.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL of a live stream whose lookup gave no info, or the error page text from onError;
	 * isNewHtml compares against it so a stream that already failed is not fetched again.
	 * Volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays make the playlist expandable; then the playlist goes through
	 * the manager service, is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, track 0 is started once the service and playlist are
	 * both ready; cleared after that start.
	 */
	private boolean startPlaybackPending;
	/**
	 * Display rotation read in onCreate; -1 until then or when there is no default display.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset
	 * to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, kept only when needRefreshAction is set; the spinner methods expand
	 * or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when stopRefreshSpinner runs before the menu exists, so onCreateOptionsMenu repeats the
	 * call once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; the dialog's OK and cancel clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; on service connect it may be swapped for the service's own instance
	 * of the same list so both share index and state.
	 */
	private Playlist playlist;
	/**
	 * Looked up lazily and nulled in onStop; receivers fall back to updating only the time text
	 * while it is null.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate fills it from AppTitles; used for the fallback title in share text.
	 */
	int themeId = -1;
	/**
	 * Action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission; both
	 * are reset to -1 on every outcome, and -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle; compared with the no_track string to decide whether to
	 * blank the title, and saved across recreation.
	 */
	private String statusText;
	/**
	 * One toast reused by showToast, so each new message updates it instead of making another.
	 */
	private Toast toast = null;
	/**
	 * Starting colours, replaced by applyToolbarColor.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;
	/**
	 * Flags that decide which context menu entries are added and whether their selection is acted
	 * on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the share action is pinned to the toolbar or removed from the menu.
	 */
	private boolean shareVisible = true;
	/**
	 * Flipped on each blink tick, alternating the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so posts go to the looper of the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

//******************  AUDIO SERVICE

	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop, so onStart does not bind a second time while a
	 * connection is pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Service instance taken from the binder; nulled in onDestroy, and nearly every action returns
	 * early when it is null.
	 */
	private AudioService audioService;

	/**
	 * On connect, stores the service, refreshes the now-playing views, resumes blinking for a
	 * paused shared playlist, reconciles playlists and starts any pending playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference whose get() can yield null, which the checks below
			// allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Does nothing unless the service is playing this activity's playlist.
			updateNowPlaying();
			if (audioService != null)
			{
				// A paused shared playlist shows a blinking time, matching the Paused broadcast
				// handling.
				if ((isPlaylistPlaying()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}
			// If the service has no or an empty playlist it gets ours; if it holds the same list,
			// ours is replaced by the service's instance and the adapter is repointed; a different
			// non-empty list is left alone.
			if ((playlist != null) &&
				(audioService != null))
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist == null) ||
					(newPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(newPlaylist))
				{
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(newPlaylist);
					}
				}
				// autoPlayTrack wins over startPlaybackPending, and both are cleared so playback
				// starts only once per connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		// Only clears the bound flag; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};


//******************  AUDIO CACHE SERVICE

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceHolder serviceTask;

	/**
	 * On connect, opens the shared cache file, asks for this activity's cache data and starts a
	 * LoadCacheTask to reconcile entries with files on disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.openCache("audio_cache.dat");
			cacheService.requestLoad("Radio249562_cache.dat");
			// The task reads the activity's fields, so it gets a back-reference before execute.
			loadTask = new LoadCacheTask();
			loadTask.activity = Radio249562.this;
			loadTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Drops the holder together with the bound flag.
			serviceTask = null;
		}
	};

//***************** BROADCAST RECEIVERS

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Registered with the LocalBroadcastManager in onStart and removed in onStop, so it only
	 * updates views while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other playlist, so these
			// controls only follow their own list.
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
				intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name not in PlaybackState and
				// NullPointerException for a missing extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the service's title and the pause button, stops blinking and
					// resets progress to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if ((blinkHelper != null) &&
							(currentTimeView != null))
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Playing refreshes title and time, which also schedules the progress updater,
					// and stops blinking.
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if ((blinkHelper != null) &&
							(currentTimeView != null))
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the time blinking.
					case Paused:
						updatePlayButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;
					// The bar is looked up again because onStop nulls it; the title is blanked
					// unless it already shows the no_track text.
					case Stopped:
						if (progressBar == null)
						{
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if ((blinkHelper != null) &&
							(currentTimeView != null))
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws all rows so each reflects the new playback state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same position drives the bar and, through TimeFormatter, the time text.
				if (progressBar != null)
				{
					int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped and a real
				// title is shown, the title is blanked instead.
				if ((text == null) ||
					(text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if  ((audioService != null) &&
					(audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) &&
					(!statusText.equals(getString(R.string.no_track))))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title in place.
				String text = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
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

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private Radio249562.PlaylistManagerReceiver playlistReceiver;

	/**
	 * Handles the manager service's results: loaded or expanded playlists replace the current one,
	 * a failed load falls back to expanding, and expand errors end the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because afterwards the
				// comparison would be against the new list.
				boolean playlistsAreSynced = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Loaded playlists always start with repeat off and take the order from
				// getPlaybackOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlaybackOrder();
				Playlist newPlaylist = Radio249562_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Sync the service, redraw the list, then hand the list back to the manager to
					// save.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					// When the service had no list or held the old one, it is pointed at the new
					// list and set to player type 3.
					if (playlistsAreSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// A paused shared playlist resumes blinking after the swap.
					updateNowPlaying();
					if ((audioService != null) &&
						(isPlaylistPlaying()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist: rebuild it from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistsAreSynced = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlaybackOrder();
				Playlist newPlaylist = Radio249562_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshList();
					if (playlistsAreSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Collapses the refresh action view that expandPlaylist expanded, whether or not a
				// playlist arrived.
				startRefreshSpinner();
			}
			else if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs a UI change; valueOf throws for a status name not in
				// PlaylistStatus.
				String statusName = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							startRefreshSpinner();
							break;
					}
				}
			}
		}
	}

//***************** BLINK CONTROLLER

	private BlinkController blinkHelper;
	{
		// Instance initializer: each run of this runnable flips the time view between visible and
		// invisible, doing nothing while the view is not yet found.
		blinkHelper = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

//***************** ACTIONS

	@Override
	public final void onItemClick(int index)
	{
		// A negative index means no row, so nothing plays.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if ((playlist == null) ||
			(!playlist.isValidIndex(index)))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if ((ringtoneAllowed) &&
			(hasTelephony()))
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

//***************** HELPER METHODS

	private String describeItem(AudioItem item)
	{
		String text = "";
		if ((item != null) &&
			(item.title != null) &&
			(item.title.length() > 0))
		{
			boolean hasArtist = ((item.artist != null ) && (item.artist.length() > 0)),
				hasAlbum = ((item.album != null ) && (item.album.length() > 0)),
				hasYear = ((item.year != null ) && (item.year.length() > 0));
			text = item.title;
			if ((hasArtist) ||
				(hasAlbum) ||
				(hasYear))
			{
				text += " (";
				if (hasArtist)
				{
					text += item.artist;
					if (hasAlbum)
					{
						text += ", " + item.album;
					}
					if (hasYear)
					{
						text += ", " + item.year;
					}
				}
				else if (hasAlbum)
				{
					text += item.album;
					if (hasYear)
					{
						text += ", " + item.year;
					}
				}
				else
				{
					if (hasYear)
					{
						text += item.year;
					}
				}
				text += ")";
			}
			if (item.isShareable())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.url;
			}
		}
		else if ((item != null) &&
			(item.url != null) &&
			(item.url.length() > 0))
		{
			text = item.url;
		}
		return getString(R.string.listening_to, text);
	}

	private void requestStorageAction(int requestType, int requestTrack)
	{
		pendingRequestType = requestType;
		pendingRequestTrack = requestTrack;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// The positive button reuses pendingRequestType as request code so
							// onRequestPermissionsResult's cases 1 to 3 match; any other choice
							// drops the request.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio249562.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									break;
								default:
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog also drops the pending request.
							pendingRequestType = -1;
							pendingRequestTrack = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case 1:
					setTrackAsSound(requestTrack, 1);
					break;
				case 2:
					setTrackAsSound(requestTrack, 2);
					break;
				case 3:
					setTrackAsSound(requestTrack, 4);
					break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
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

	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		if ((info != null) &&
			(info != StreamInfo.empty()))
		{
			String separator = System.getProperty("line.separator");
			// For item "Radio X" and song "Tune" the title becomes "Radio X", two line separators,
			// then "Tune"; an empty song title leaves just "Radio X".
			trackInfoTitle = (info.getSongTitle().length() > 0 ?
				item.title + separator + separator + info.getSongTitle() : item.title);
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@SuppressWarnings("deprecation")
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves OK and Cancel and tells them apart by the button code;
		// dismissing calls cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void setShuffleMode(Playlist.PlayOrder order, String message)
	{
		if (playlist != null)
		{
			playlist.playOrder = order;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.playOrder = order;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if ((message != null) &&
			(message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) &&
			(message.length() > 0))
		{
			showToast(message);
		}
	}

	private void updatePlayButtons(boolean playing)
	{
		// Playing state counts only when the service plays this playlist, so another list's
		// playback still shows the play button here.
		playing &= isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	// Points the service at the new playlist, keeping its current track when it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) ||
			(newPlaylist == null))
		{
			return;
		}
		// A service with no playlist skips the index recovery and takes the new list as is.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.init();
			// If the service list matches the old one, no index work is needed; if it is neither
			// that nor the same as the new list, the service is left untouched.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}
				// The service's index is trusted only if its item is the service's current item;
				// otherwise that item is searched in the new list by item and then by URL, ending
				// at -1 when absent.
				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) ||
					(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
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
			// The new list takes the service's playback state so its rows show it.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	@Override
	protected void onToolbarSwatchReady(int wallpaperColor, int toolbarColor)
	{
		if (wallpaperColor != -1)
		{
			this.toolbarColor = wallpaperColor;
			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null)
			{
				buttons.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(toolbarColor);
	}

	private void requestWriteSettings(int requestType, int requestTrack)
	{
		pendingRequestType = requestType;
		pendingRequestTrack = requestTrack;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsRequest.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
							startActivityForResult(writeSettingsRequest, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			});
	}

	private void showToast(String text)
	{
		if ((text != null) &&
			(text.length() > 0))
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

	private void applyToolbarColor(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			iconColor = toolbarColor;
		}
		textColor = iconColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.textColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null);
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (soundType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneService = new Intent(this,
							SetRingtoneService.class);
						ringtoneService.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(ringtoneService);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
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
				soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if ((item == null) ||
			(audioService == null))
		{
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent play = new Intent(audioService.getPlayAction(),
			null, this, audioService.getClass());
		play.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", trackIndex);
		startService(play);
		// Forgetting the title view makes updateNowPlaying fetch the title from the service again.
		trackTitleView = null;
		// An unbound activity binds now and updates its views from the connection callback
		// instead.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(play, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateNowPlaying();
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private void loadPlaylist(long maxAge)
	{
		Intent load = new Intent("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.LOAD",
			null, this, Radio249562_PlaylistManager.class);
		load.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249562_playlist.json");
		load.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	private String soundTypeName(int soundType)
	{
		int resId;
		switch (soundType)
		{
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

	private static String analyticsEventName()
	{
		String title = "Radio";
		return title.toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		Intent expand = new Intent("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio249562_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio249562/radio_playlist_888861_605259_249562";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist newPlaylist = builder.build();
		Radio249562_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expand.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio249562_track_files);
		expand.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio249562_track_titles);
		expand.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio249562_track_descriptions);
		expand.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio249562_track_types);
		expand.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
			"Radio249562_playlist.json");
		expand.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		stopRefreshSpinner();
	}

	private void refreshList()
	{
		if (recycler == null)
		{
			return;
		}
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new AudioListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio249562));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) &&
			(audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped() || audioService.isPreparing()) ||
					((audioService.isPaused()) && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped() || audioService.isPreparing()) ||
					((audioService.isPaused()) && !isSame))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing pending: the flags are left as they are.
				return;
			}
			startPlaybackPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlayOrder getPlaybackOrder()
	{
		String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.PlayOrder order = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.playOrder;
			}
			else if (audioService != null)
			{
				order = audioService.getPlayOrder();
			}
			else
			{
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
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

	private void savePlaylist()
	{
		Intent save = new Intent("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.action.SAVE",
			null, this, Radio249562_PlaylistManager.class);
		save.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
			"Radio249562_playlist.json");
		Radio249562_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private boolean isPlaylistPlaying()
	{
		return ((audioService != null) &&
			(playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist())));
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void stopRefreshSpinner()
	{
		boolean isStopped = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			isStopped = false;
		}
		startProgressWhenReady = isStopped;
	}

	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updateNowPlaying()
	{
		if ((audioService == null) ||
			(!isPlaylistPlaying()))
		{
			return;
		}
		if (!audioService.hasTrack())
		{
			setTimeText("0:00");
		}
		else
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1)
			{
				setTimeText(TimeFormatter.format(position));
			}
			else
			{
				setTimeText("0:00");
			}
			if ((audioService.isPlaying()) &&
				(currentTimeView != null))
			{
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		updatePlayButtons(audioService.isPlaying());
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (progressBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					progressBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

//************* OVERRIDES

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249562_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return enabledByDefault;
	}

	@Override
	protected boolean isDetailActivity()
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if ((pendingRequestType != -1) &&
						(pendingRequestTrack != -1))
					{
						requestStorageAction(pendingRequestType, pendingRequestTrack);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService == null)
				{
					return;
				}
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent play = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
				play.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
				startService(play);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.pause:
			{
				if (audioService == null)
				{
					return;
				}
				Intent pause = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(pause);
				break;
			}
			case R.id.stop:
			{
				if (audioService == null)
				{
					return;
				}
				Intent stop = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stop);
				break;
			}
			case R.id.prev:
			{
				if (isPlaylistPlaying())
				{
					Intent previous = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(previous);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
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
			case R.id.next:
			{
				if (isPlaylistPlaying())
				{
					Intent next = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(next);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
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
				if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL)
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
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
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
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			// Ringtone, notification and alarm each need the write-settings grant first, then
			// storage permission, before setTrackAsSound runs.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageAction(1, index);
					}
					else
					{
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageAction(2, index);
					}
					else
					{
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageAction(3, index);
					}
					else
					{
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				// Share text comes from describeItem, with the app title as fallback when it is
				// empty.
				if (shareAllowed)
				{
					Intent share = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							String listeningTo = describeItem(trackItem);
							if (listeningTo.length() == 0)
							{
								String title = AppTitles.getTitle(this, themeId);
								listeningTo = getString(R.string.listening_to, title);
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null)
					{
						startActivity(share);
					}
				}
				break;
			case 11:
				// Downloads a non-live item and plays it when done: an AudioService PLAY intent
				// carrying index, player type, playlist id, manager prefix and title, plus a
				// pending load of the playlist JSON, goes to the cache service directly or in a
				// DOWNLOAD intent.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if ((track != null) &&
						(track.isDownloadable()) &&
						(!track.type.isLive()))
					{
						// Both pending intents get fresh request codes from IdGenerator;
						// PendingIntent equality ignores extras, so a repeated code could reuse an
						// older intent's extras.
						int autoPlayId = IdGenerator.next();
						Playlist updatedPlaylist = playlist;
						String title = track.title;
						Intent autoPlayIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY",
							null, this, AudioService.class);
						autoPlayIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
						if (updatedPlaylist != null)
						{
							autoPlayIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", updatedPlaylist.id);
						}
						autoPlayIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
							Radio249562_PlaylistManager.getActionPrefix());
						if ((title != null) &&
							(!title.isEmpty()))
						{
							autoPlayIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
						}
						Intent loadIntent = Radio249562_PlaylistManager.createLoadIntent(
							this, "Radio249562_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
							IdGenerator.next(), loadIntent, 0);
						autoPlayIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);
						PendingIntent autoPlay = PendingIntent.getService(this,
							autoPlayId, autoPlayIntent, 0);
						if (autoPlay != null)
						{
							if (cacheService != null)
							{
								cacheService.download(track.url, false, true, autoPlay);
							}
							else
							{
								Intent download = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", track.url);
								download.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
								download.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", autoPlay);
								startService(download);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			case 12:
				// Plain download with no autoplay, for non-live downloadable items only.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if ((track != null) &&
						(track.isDownloadable()) &&
						(!track.type.isLive()))
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(track.url);
						}
						else
						{
							Intent downloadFile = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadFile.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", track.url);
							downloadFile.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
							startService(downloadFile);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						cacheService.cancelDownload(track.url);
					}
				}
				break;
			case 14:
			// Both groups simply play the chosen track.
			case 15:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the service's current track of this same playlist.
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(index)))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pause);
				}
				break;
			case 17:
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(index)))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stop);
				}
				break;
			case 18:
			{
				boolean itemUpdated = false;
				if ((audioService != null) &&
					(playlist != null))
				{
					if ((playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index)))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getItemUrl(index), 0);
						}
						itemUpdated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getItemUrl(index), 0);
						itemUpdated = true;
					}
					if (itemUpdated)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 6:
				// Both branches store the item and open progress dialog 3; onPrepareDialog then
				// starts the fetch that fits the item type.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						if (track.type.isLive())
						{
							pendingItem = track;
							showDialog(3);
						}
						else
						{
							pendingItem = track;
							showDialog(3);
						}
					}
				}
				break;
			case 19:
				// Deletes the cached file through the bound service, or by a DELETE intent when
				// unbound.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(track.url);
						}
						else
						{
							Intent delete = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", track.url);
							startService(delete);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249562_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			int resId = R.layout.radio_controls;
			controls.setLayoutResource(resId);
			// NO_ID keeps the inflated layout's own id rather than giving it the stub's.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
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
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppTitles.getDefaultId(this);
		}

		// True when the saved state carried an item whose info was still being fetched.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// When the manager is idle, an expandable playlist is loaded through it, accepting a
		// stored copy up to one day old on a fresh start but forcing age 0 when a dialog is being
		// restored; otherwise the list is built from resources at once.
		if (!Radio249562_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio249562_track_types, R.array.Radio249562_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				boolean isStartup = !showingTrackInfo && !gettingTrackInfo;
				loadPlaylist(isStartup ? 24 * 60 * 60 * 1000 : 0);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio249562/radio_playlist_888861_605259_249562";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249562_track_files,
					R.array.Radio249562_track_titles,
					R.array.Radio249562_track_descriptions,
					R.array.Radio249562_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playOrder = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is busy: flags are recomputed only on a fresh start, and a running
			// expand shows the refresh progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = needRefreshAction =
					Playlist.isExpandable(this, R.array.Radio249562_track_types, R.array.Radio249562_track_files);
			}
			if (Radio249562_PlaylistManager.isExpanding(this))
			{
				stopRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowMgr.getDefaultDisplay();
		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}
		applyToolbarColor(-1);
	}

	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface paramDialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling with no task running leaves the dialog as it is.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				stopRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				handled = true;
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				break;
			}
			case R.id.share:
			{
				handled = true;
				String listeningTo = "";
				if ((audioService != null) &&
					(audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) &&
						(currentItem.isShareable()))
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}
						listeningTo += currentItem.url;
					}
				}
				else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1))
				{
					listeningTo = describeItem(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0)
				{
					String title = AppTitles.getTitle(this, themeId);
					listeningTo = getString(R.string.listening_to, title);
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(share);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
				setShuffleMode(order, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
				setShuffleMode(order, null);
				break;
			}
			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stop);
				}
				break;
			}
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2)
		{
			if ((showingTrackInfo) &&
				(trackInfoView != null))
			{
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs in a later message rather than during
							// preparation.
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == 3)
		{
			// Live items use the stream info task unless the URL already failed, in which case
			// empty info shows at once; assets are opened from the playlist folder; other items
			// use the remote task.
			AudioItem trackItem = pendingItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLive())
				{
					if (isNewHtml(trackItem.url))
					{
						pendingItem = trackItem;
						RemoteInfoCallback listener = new RemoteInfoCallback(this, trackItem);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						currentTask = streamTask;
						streamTask.execute(new String[]{trackItem.url});
					}
					else
					{
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingItem = trackItem;
					AssetInfoCallback listener = new AssetInfoCallback(this, trackItem);
					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						currentTask = assetTask;
						try
						{
							String path = trackItem.url;
							// For folder "music" and URL "a.mp3" the asset path is "music/a.mp3";
							// a null or empty folder leaves the URL as is.
							String folder = playlist.folder;
							if ((folder != null) &&
								(!"".equals(folder)))
							{
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoFailure(this, trackItem));
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						currentTask = remoteTask;
						remoteTask.execute(new String[]{trackItem.url});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new NoTrackInfo(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingRequestTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingRequestTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingRequestTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio249562_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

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

		if ((showingTrackInfo) &&
			(trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound &&
			!serviceBinding)
		{
			serviceBinding = true;
			Intent start = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
			bindService(start, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
			audioServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
				"com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.QuariRio.RadioPlayer.Radio249562.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if ((playlistExpandable) &&
			(!Radio249562_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		progressBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	final class LoadCacheTask extends AsyncTask<Object, Void, Object>
	{
		Radio249562 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// With no playlist or cache service there is nothing to check, and the result is
			// false.
			if ((playlist == null) ||
				(activity.cacheService == null))
			{
				return new Boolean(changed);
			}
			boolean storageAvailable = NetworkState.isStorageAvailable();
			boolean isConnected = NetworkState.isConnected();
			int i;
			String uri;
			if (activity.audioService != null)
			{
				boolean isSame = playlist.isSameAs(activity.audioService.getPlaylist());
				// For another playlist the current item is the empty item, so no row here counts
				// as current.
				AudioItem currentItem = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());
				int size = playlist.size();
				// The loop checks isCancelled before each item, so onStop ends it early.
				for (i = 0; (!isCancelled()) && (i < size); i++)
				{
					AudioItem item = playlist.getItem(i);
					if (item != null)
					{
						uri = item.url;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.saved)
							{
								boolean fileExists = false;
								// The file is checked only with storage available. Otherwise fileExists stays
								// false, so a saved entry is marked not saved.
								if ((storageAvailable) &&
									(activity.cacheService != null) &&
									(cacheItem.path != null) &&
									(cacheItem.path.length() > 0))
								{
									File cache = new File(activity.cacheService.getCachePath(cacheItem.path));
									fileExists = cache.exists();
								}
								if (!fileExists)
								{
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = false;
								if ((storageAvailable) &&
									(activity.cacheService != null) &&
									(cacheItem.path != null) &&
									(cacheItem.path.length() > 0))
								{
									File cache = new File(activity.cacheService.getCachePath(cacheItem.path));
									fileExists = cache.exists();
								}
								if (fileExists)
								{
									activity.cacheService.setSaved(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// While online, queued downloadable non-live items are sent to
							// download again.
							if (isConnected)
							{
								if (status == CacheItem.CacheState.QUEUED)
								{
									if ((item.isDownloadable()) &&
										(!item.type.isLive()))
									{
										activity.cacheService.downloadFile(item.url);
									}
								}
							}
							// A row marked playing or streaming that is not the service's current
							// item is set back to STOPPED.
							if (((status == CacheItem.CacheState.PLAYING) ||
								(status == CacheItem.CacheState.STREAMING)) &&
								((!isSame) || (!isCurrent)))
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's entry copies the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if ((isSame) &&
							(isCurrent))
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without the audio service only the saved and downloaded file checks run.
				int size = playlist.size();
				changed = false;
				for (i = 0; (!isCancelled()) && (i < size); i++)
				{
					AudioItem item = playlist.getItem(i);
					if (item != null)
					{
						uri = item.url;
						if ((activity.cacheService.isDownloaded(uri)))
						{
							boolean fileExists = false;
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.saved)
							{
								fileExists = false;
								if ((storageAvailable) &&
									(activity.cacheService != null) &&
									(cacheItem.path != null) &&
									(cacheItem.path.length() > 0))
								{
									File cache = new File(activity.cacheService.getCachePath(cacheItem.path));
									fileExists = cache.exists();
								}
								if (!fileExists)
								{
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								fileExists = false;
								if ((storageAvailable) &&
									(activity.cacheService != null) &&
									(cacheItem.path != null) &&
									(cacheItem.path.length() > 0))
								{
									File cache = new File(activity.cacheService.getCachePath(cacheItem.path));
									fileExists = cache.exists();
								}
								if (fileExists)
								{
									activity.cacheService.setSaved(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object paramObject)
		{
			boolean changed = ((Boolean) paramObject).booleanValue();
			if ((!isCancelled()) &&
				(changed) &&
				(activity.recycler != null))
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the live stream lookup result for one item.
	 */
	static final class RemoteInfoCallback implements ItemLoadListener.Callback {

		final Radio249562 radio;
		final AudioItem item;

		RemoteInfoCallback(Radio249562 radio249562, AudioItem audioitem) {
			radio = radio249562;
			item = audioitem;
		}

		@Override
		public final void onResult(StreamInfo trackresult) {
			// A null or empty result records the URL as failed, so isNewHtml blocks a second
			// lookup for it.
			if (trackresult == null || trackresult == StreamInfo.empty()) radio.lastBadHtml = item.url;
			radio.showTrackInfo(item, trackresult);
		}

		@Override
		public final void onError(String errorHtml, int errorType) {
			// Only error types -3 and -1 keep the returned page
			switch (errorType) {

			case -3:
				break;

			default:
				return;

			case -1:
				break;
			}
			radio.lastBadHtml = errorHtml;
		}
	}

	static final class AssetInfoCallback implements TrackInfoListener {

		final Radio249562 radio;
		final AudioItem item;

		AssetInfoCallback(Radio249562 radio249562, AudioItem audioitem) {
			radio = radio249562;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			radio.removeDialog(3);
			radio.currentTask = null;
		radio.pendingItem = null;
			radio.trackInfoTitle = item.title;
			if (trackinfo != null) {
				radio.trackInfoArtist = trackinfo.artist;
				radio.trackInfoAlbum = trackinfo.album;
				radio.trackInfoYear = trackinfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	/**
	 * Posted when an asset cannot be opened; shows the info dialog with only title and
	 * description.
	 */
	static final class TrackInfoFailure implements Runnable {

		final Radio249562 radio;
		final AudioItem item;

		TrackInfoFailure(Radio249562 radio249562, AudioItem audioitem) {
			radio = radio249562;
			item = audioitem;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.currentTask = null;
		radio.pendingItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	/**
	 * Posted when dialog 3 has no item: closes it and reports that no info is available.
	 */
	static final class NoTrackInfo implements Runnable {

		final Radio249562 radio;

		NoTrackInfo(Radio249562 radio249562) {
			radio = radio249562;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
