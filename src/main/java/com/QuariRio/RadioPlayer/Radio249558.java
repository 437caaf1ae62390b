/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks which tracks are cached,
 * saved, playing or paused. The playlist comes from one of two places: it is built at once from
 * resource arrays, or it is loaded or expanded by Radio249558_PlaylistManager through
 * startService, with the result arriving later as a local broadcast. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves, cancels, unbinds and
 * unregisters in that order. The `playlist` and `audioService` fields are read by nearly every
 * handler. The track info strings and several flags are written to the saved Bundle so dialogs and
 * progress survive recreation.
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
 * The activity is its own click listener for the control buttons and also receives row clicks and
 * context menu requests from AudioListAdapter. For context menus, each menu item's id carries the
 * track index and its group id carries the action.
 */
public class 
Radio249558 extends AndromoActivity 
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249558_activity_title);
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

	/**
	 * Reachability of the parent screen is decided by the shared static ParentChecker, using the
	 * "material" style key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, 
								   "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private static boolean enabled = true;
	
	/**
	 * The inflated body of DIALOG_TRACK_INFO. It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View             trackInfoView;
	/**
	 * Vertical scroll of the description area. It is saved with the instance state and reapplied
	 * by a posted scrollTo when the dialog is prepared.
	 */
	int                      trackInfoScrollY;
	
	/**
	 * The six trackInfo strings are the text shown in the track info dialog. They are filled by
	 * setTrackInfo or the TrackInfoListener and written to the Bundle, so a recreated activity can
	 * show the same dialog without a new lookup.
	 */
	String                   trackInfoTitle;
	String                   trackInfoAlbum;
	String                   trackInfoArtist;
	String                   trackInfoYear;
	String                   trackInfoShoutcast;
	String                   trackInfoDescription;
	
	/**
	 * The item whose info is being fetched; non-null means a lookup is pending. It is parcelled
	 * into the Bundle, and onCreate treats its presence as a reason to load the playlist with a
	 * zero max age.
	 */
	AudioItem                trackInfoItem;
	
	private ServiceHolder cacheController;
	
	/**
	 * Background pass over every playlist item that reconciles each cache record with file
	 * existence and with what the audio service is doing. It returns true when any record changed,
	 * so onPostExecute redraws the list once. The `activity` field must be set before execute(),
	 * as cacheConnection does, because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Radio249558 activity;
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			// Both a playlist and a bound cache service are needed; otherwise nothing is touched
			// and the result is false.
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean isConnected = NetworkState.isConnected();
				
				if (activity.audioService != null)
				{
					// If the service is playing some other playlist, currentItem becomes
					// AudioItem.empty(). Every check below that needs the current track also tests
					// sameList, so no item of this list is treated as playing.
					boolean sameList = playlist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem currentItem = sameList
											? activity.audioService.getCurrentItem()
											: AudioItem.empty();
					
					int size = playlist.size();
					// isCancelled() is checked on each iteration, so cancel(true) from onStop ends
					// the walk between items rather than after the whole list.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean sameAsCurrent = item.isSameAs(currentItem);
							
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A saved mark is kept only while storage is available and the cached file
								// still exists. Losing either drops the mark.
								if (cacheItem.saved)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.path)))
									{
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.path))
									{
										activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// The state checks below use the CacheItem fetched before the
								// setSaved/setStatus calls above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only while the network is up, and
								// only if they are downloadable and not live streams. A PLAYING or
								// STREAMING mark left on any track that is not the service's
								// current track of this list is turned into STOPPED.
								if (isConnected && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{	
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										 (!sameList || !sameAsCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						
							// For the track the service is on, the cache state mirrors the
							// service: STREAMING or PLAYING while playing, PAUSED while paused. A
							// stopped service leaves the state as set above.
							if (sameList && sameAsCurrent)
							{
								// current track is playing
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else 
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						} // if item != null
					} // for
				}
				else
				{
					// Without a bound audio service, only the saved/downloaded reconciliation
					// runs; playback states are left alone.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.path)))
									{
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.path))
									{
										activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						} // if item != null
					} // for
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * A cancelled task never touches the UI. A changed result forces a full
		 * notifyDataSetChanged, because any number of rows may have new states.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (isCancelled())
			{
				return;
			}
			
			if (result.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcast;
	
	private Playlist playlist;
	
	/**
	 * Set in cacheConnection and cancelled and cleared in onStop.
	 */
	private Radio249558.CacheSyncTask cacheTask;
	
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call in
	 * flight, so onStart does not bind twice before the connection arrives. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateContextMenu adds and which actions
	 * onContextItemSelected will carry out.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * When true, the first moment a playlist and a service are both available (onServiceConnected
	 * or refreshList) plays track 0, and the flag is then cleared.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True when Playlist.isExpandable reports that the track list must be expanded by the playlist
	 * manager. That selects the asynchronous load path in onCreate, saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	
	/**
	 * The context menu action and track index waiting on a permission answer; -1 means nothing is
	 * pending. They are set before a permission request and cleared once the answer, a refusal or
	 * a cancel arrives.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex  = -1;
	
	/**
	 * Records a startProgress call made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it. It is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is true for manager-loaded
	 * playlists and saved across recreation.
	 */
	private boolean refreshNeeded;
	
	private SeekBar   seekBar;
	private TextView  trackTitleView;
	private TextView  currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Last text written through setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	
	boolean showingTrackInfo;
	
	private Toast toast = null;
	
	private int toolbarColor;
	/**
	 * 0xDF alpha is 223 of 255, about 87% opaque white. It is replaced by applyToolbarColor during
	 * onCreate.
	 */
	private int textColor = 0xDFFFFFFF; // almost-pure white
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * -1 means no theme chosen yet; onCreate substitutes AppTitles' default id. It is used only to
	 * pick the app title for share text.
	 */
	int themeId = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed by whichever of onServiceConnected or refreshList first has both a playlist and a
	 * service.
	 */
	private int     autoPlayTrack = -1;

	/**
	 * Each run flips currentTimeView between visible and invisible and toggles blinkOn; when runs
	 * happen is up to BlinkController.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * URL of the last live stream whose info lookup came back empty. A repeat request for that
	 * same URL skips the network task and shows empty info.
	 */
	volatile String          lastBadHtml;
	TrackInfoTask            trackInfoTask;
	
	/**
	 * Created during construction on the main thread, so it posts to the main looper. Dialog
	 * changes made from lookup callbacks go through it.
	 */
	private final Handler mainHandler = new Handler();
	
	private int displayRotation = -1;

	private AudioCacheService audioCacheService;
	private boolean           cacheBound;
	
	private boolean blinkOn = false;
	
	/**
	 * Order matters here. Views are found first, then saved state is restored, then the launch
	 * intent is read, and only then is the playlist source chosen, because that choice depends on
	 * the restored flags.
	 */
	@Override
	public void 
	onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio249558_activity_title);
		
		// The stub in the main layout is replaced by the radio controls layout. An inflated id of
		// -1 (View.NO_ID) lets the inflated root keep its own id.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			if (inflated == null)
			{
				controls.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only if not already held and are null-guarded, so a controls
		// layout without one of them still works.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1)
		{
			themeId = AppTitles.getDefaultId(this);
		}
		
		boolean needRefresh;
				
		// needRefresh becomes true when the track info dialog was showing or a lookup was pending.
		// In that case the playlist load further down asks for a max age of 0 instead of one day.
		if (savedInstanceState != null)
		{
			needRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needRefresh;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				needRefresh = true;
			}
			
			// refresh the dialog contents
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored status text is written straight to the title view, so the title shows
			// before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restoring these keeps the refresh action and its spinner in step with a load or
			// expand that is still running in the playlist manager.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			needRefresh = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// If the manager is idle, an expandable list is requested asynchronously and arrives
		// through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the list is built here from
		// resource arrays and shown at once through refreshList.
		if (!Radio249558_PlaylistManager.isLoading(this))
		{
			// Set the flag as to whether we can expand the playlist
			playlistExpandable = Playlist.isExpandable(this, 
														R.array.Radio249558_track_types, 
														R.array.Radio249558_track_files);
			
			if (playlistExpandable)
			{
				// Ask the manager to load the full playlist
				refreshNeeded = true;
				// For example, a fresh launch with no dialog gives maxAge 86400000 (one day). A
				// recreation while the info dialog was open gives 0.
				long maxAge = !showingTrackInfo && !needRefresh
							  ? PLAYLIST_MAX_AGE_MILLIS
							  : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Build list from hardcoded track lists
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Path and id match the values refreshPlaylist uses, so the built playlist and the
				// manager's playlist carry the same name and player id.
				builder.path = "Radio249558/radio_playlist_888861_605259_249558"; // playlist name
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, 
																				  R.array.Radio249558_track_files, 
																				  R.array.Radio249558_track_titles, 
																				  R.array.Radio249558_track_descriptions, 
																				  R.array.Radio249558_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName(); // player ID
				playlist = resourceBuilder.build();
				
				refreshList();
			}
		}
		else // Playlist manager is currently loading the playlist
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, 
															R.array.Radio249558_track_types, 
															R.array.Radio249558_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio249558_PlaylistManager.isExpanding(this))
			{
				startProgress();
			}
		}
		
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    {
	    	displayRotation = display.getRotation();
	    }
	    
	    // -1 equals Color.WHITE, so applyToolbarColor takes its theme-default branch and seeds the
	    // control colors before any toolbar swatch arrives.
	    applyToolbarColor(-1);
	}

	@Override
	public boolean 
	onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share item is forced onto the toolbar with its own icon; otherwise
		// it is removed from the inflated menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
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
			// Remove share item
			menu.removeItem(R.id.share);
		}
	    
		// The refresh item is kept only for manager-loaded playlists. If startProgress ran before
		// the menu existed, the spinner starts now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			// remove it if it's there
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, false); // false to indicate we didn't use addSubMenu()
	}

	@Override
	public boolean 
	onOptionsItemSelected(MenuItem item) 
	{
		// Menu items handled here return true. Unhandled ones, including both shuffle items which
		// still apply their change, fall through to the superclass.
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					// The three repeat items need a playlist; without one they count as unhandled.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent bpnIntent = new Intent(audioService.getStopAction(), 
												  null, 
							 					  this, 
							 					  audioService.getClass());
					startService(bpnIntent);
				}
				break;
			}
			case R.id.share:
			{
				// The share text is built from the service's now-playing text plus the URL of a
				// shareable current item. Failing that it uses the playlist's current item, and
				// finally "listening to" with the app title when both are empty.
				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// A now-playing text equal to the no_track placeholder is not shared.
					if (nowPlaying != null && 
						nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.url;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppTitles.getTitle(this, 
																				  themeId));
				}
				
				Intent textIntent = new Intent(Intent.ACTION_SEND);
				textIntent.setType("text/plain");
				textIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(textIntent);
				break;
			}
			case R.id.refresh:
			{
				// The scroll position and current track are stored before the manager rebuilds the
				// playlist.
				savePlaybackState();
				
				refreshPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default:
			{
				handled = false;
			}
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in a field because the dialog is created once and
				// refilled by onPrepareDialog each time it is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return (new AlertDialog.Builder(this)
					   .setCancelable(true)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both dismissal paths clear showingTrackInfo, so
								// onSaveInstanceState no longer records the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create()); // AlertDialog
			} // case DIALOG_TRACK_INFO

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the managed
				// dialog, so a later request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return (progressDialog);
			} // case DIALOG_GETTING_TRACK_INFO
		}
		
		return (super.onCreateDialog(id));
	}

	@Override
	protected void
	onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Each of the five sections (artist, album, year, stream status, description) shows its
		// heading, divider and text only when its string is non-empty; otherwise all three are
		// GONE. The title alone always shows, with a placeholder when empty.
		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
								 ? trackInfoTitle 
								 : getString(R.string.track_has_no_title));
			}
			
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) 
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) 
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) 
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) 
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) 
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
				
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after the dialog lays out the new text;
						// scrolling before layout would have no height to scroll into.
						scrollView.post(new Runnable() {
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
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = trackInfoItem;
			// With no pending item, for example after a recreation with nothing in progress, the
			// dialog removes itself on the next main loop pass instead of during preparation.
			if (item == null)
			{
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}
			
			// Live streams query stream metadata through StreamInfoTask. For example, if URL X
			// returns empty info, lastBadHtml becomes X; asking again for X shows empty info at
			// once, while a different URL Y runs the task again.
			if (item.type.isLive())
			{
				if (isNewBadHtml(item.url))
				{
					trackInfoItem = item;
					
					ItemLoadListener.Callback callback = new ItemLoadListener.Callback()
					{
						@Override
						public void onResult(StreamInfo info)
						{
							// A null or empty result records the URL as bad, and the dialog is
							// still shown with whatever info there is.
							if (info == null || info == StreamInfo.empty())
							{
								lastBadHtml = item.url;
							}
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String text, int code)
						{
							// onResult follows with the empty info
						}
					};
					
					// Run stream info task in background thread
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.url });
					return;
				}
				
				// Same url as the last bad html, so skip the lookup
				showTrackInfo(item, StreamInfo.empty());
				return;
			}

			// not a stream
			trackInfoItem = item;
			
			// File tracks use a TrackInfoListener. A null result falls back to the stream path
			// with empty info; otherwise tag fields fill the dialog, the stream status stays blank
			// and the description comes from the playlist item.
			TrackInfoListener callback = new TrackInfoListener() {
				@Override
				public void onTrackInfo(TrackInfo info)
				{
					if (info == null)
					{
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					
					trackInfoTask = null;
					trackInfoItem = null;
					
					trackInfoTitle = info.title;
					trackInfoAlbum = info.album;
					trackInfoArtist = info.artist;
					trackInfoYear = info.year;
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Close the "Getting track info" dialog
								removeDialog(DIALOG_GETTING_TRACK_INFO);
	
								showingTrackInfo = true;
								// Open the Track Info dialog
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}
			};
			
			// Asset tracks are read through an AssetFileDescriptor. The path is prefixed by the
			// playlist folder when that is set: folder "music" with url "a.mp3" opens
			// "music/a.mp3".
			if (item.isAsset())
			{
				// Run asset info task in background thread
				AssetInfoTask assetTask = new AssetInfoTask(callback);
				trackInfoTask = assetTask;
				
				try
				{
					String path = item.url;
					String folder = playlist.folder;
					String fullPath = folder != null && !"".equals(folder)
									  ? folder + "/" + path
									  : path;
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						});
					}
					return;
				}
			}
			
			// Run remote info task in background thread
			RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
			trackInfoTask = remoteTask;
			remoteTask.execute(new String[] { item.url });
		}
	}

	@Override
	public boolean 
	onPrepareOptionsMenu(Menu menu)
	{
	    return (super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
	}
	
	@Override
	public void
	onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		switch (v.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service before sending the play action, with
					// the playlist's current index (0 without a playlist) as the track.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent bpnIntent = new Intent(audioService.getPlayAction(),
												  null, 
							 					  this, 
							 					  audioService.getClass());
					bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(bpnIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent bpnIntent = new Intent(audioService.getPauseAction(), 
												  null, 
							 					  this, 
							 					  audioService.getClass());
					startService(bpnIntent);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent bpnIntent = new Intent(audioService.getStopAction(), 
							  					  null, 
							  					  this, 
							  					  audioService.getClass());
					startService(bpnIntent);
				}
				break;
			}
			case R.id.prev:
			{
				// When the service is on this playlist, prev and next go to the service. Otherwise
				// only the local selection moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					Intent bpnIntent = new Intent(audioService.getPreviousAction(), 
							  					  null, 
							  					  this, 
							  					  audioService.getClass());
					startService(bpnIntent);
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
					Toast.makeText(Radio249558.this, 
							   	   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next:
			{
				if (isPlayingThisPlaylist())
				{
					Intent bpnIntent = new Intent(audioService.getNextAction(), 
							  					  null, 
							  					  this, 
							  					  audioService.getClass());
					startService(bpnIntent);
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
					Toast.makeText(Radio249558.this, 
							   	   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and a
				// toast names the new mode.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
				// stored preference.
				Playlist.PlayOrder order = getShuffleMode();
				
				if (order == Playlist.PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else // shuffle
				{
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO           = 0x02;
	static final int DIALOG_GETTING_TRACK_INFO   = 0x03;

	// Value passed as the player type to the audio service
	private static final int PLAYER_TYPE_RADIO   = 3;
	
	// One day
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Once the audio service connects, the UI is brought up to date and the playlists are
	 * reconciled. The service's playlist is adopted if it is the same list, or this one is given
	 * to the service if the service has none. Then any pending auto-play runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void 
		onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is reached through the binder's reference. A null result leaves
			// audioService null, which the checks below and updatePlaybackUi tolerate.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			
			updatePlaybackUi();
			
			if (audioService != null && 
				isPlayingThisPlaylist() && 
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// A service paused on this playlist starts the time display blinking at once.
				stopBlinker();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the service already holds the same list, its object replaces the local
					// one, so the activity and the service share one current index and state. A
					// non-empty different list is left in the service untouched.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
				}
				
				// A requested track takes precedence over pendingAutoPlay, and both are cleared,
				// so a later connection does not replay them.
				if (autoPlayTrack >= 0) // jump to the selected track
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Once the cache connects, it opens the shared cache file, requests this screen's own cache
	 * data and starts a CacheSyncTask. The task's activity reference is set before execute()
	 * because doInBackground reads it at once.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void 
		onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.openCache("audio_cache.dat"); 
			audioCacheService.requestLoad("Radio249558_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio249558.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheController = null;
		}
	};

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
	    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void
	onStart() 
	{
		super.onStart();
		
		// The player type preference is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding is skipped while bound or while a bind is already in flight. The intent carries
		// the START action and the radio player type.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if its field is null. onStop unregisters and nulls
		// them, so each start/stop pair registers once.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
	
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter setFilter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
			setFilter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");

			setFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcast.registerReceiver(setRingtoneReceiver, setFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter loadFilter  = new IntentFilter("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadFilter.addAction("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadFilter.addAction("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loadFilter.addAction("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loadFilter.addAction("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.ERROR");

			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcast.registerReceiver(playlistManagerReceiver, loadFilter);
			}
		}
		
		// Brings the buttons and time display up to date if the service is already bound from a
		// previous start.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on leaving, unless the manager is still saving or
		// expanding it.
		if (playlistExpandable && !Radio249558_PlaylistManager.isSavingOrExpanding(this))
		{		
			savePlaylist();
		}
		
		// The sync task is cancelled before the cache is unbound, because its background loop
		// calls into the cache service.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes them be looked up again. A null trackTitleView also lets
		// updatePlaybackUi set the title on the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopProgress();
	}

	@Override
	protected void
	onPause()
	{
		super.onPause();
		
		// The list position and current track are persisted on every pause, so refreshList can
		// restore them later.
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{	
		super.onResume();
	}

	@Override
	public Object 
	onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return (super.onRetainCustomNonConfigurationInstance());
	}
	
	@Override
	public void 
	onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);

	    if (trackInfoItem != null)
	    {
	    	outState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }
	    
	    outState.putString("LastBad7Html", lastBadHtml);
	    
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read from the live view only while the dialog is open. Otherwise
	    // the last stored value is not written.
	    if (showingTrackInfo && trackInfoView != null)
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void 
	onUserLeaveHint()
	{
	}

	@Override
	protected void 
	onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// On return from the system write-settings screen: if permission was granted, the pending
		// context action resumes with the remembered track; if not, it is dropped.
		if (requestCode == REQ_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setMediaWithPermission(pendingRequestCode, pendingTrackIndex);
				}				
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex  = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void
	onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
			// Each request code is answered by setting the matching sound type, but only when the
			// first result is a grant. pendingTrackIndex must still be set here, so the reset
			// below has to come after the switch.
			case REQ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: // ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, 
											RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION: // notification
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, 
											RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQ_WRITE_EXTERNAL_STORAGE_SET_ALARM: // alarm
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, 
											RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break; 
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex  = -1;
	}

	@Override
	protected void
	onRestart()
	{
		super.onRestart();
		
		// For expandable lists, the manager's status picks the next step: an expanded result is
		// expanded again, and a saved one is reloaded with the one-day max age.
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = Radio249558_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}	
	}

	@Override
	protected void
	onDestroy()
	{
		// A running lookup is cancelled so its callback does not post dialogs for a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void
	setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Returns "radio_event": "Radio" lowercased plus "_event".
	 */
	private static String 
	getEventName()
	{
		String activityTitle = "Radio";
		return (activityTitle.toLowerCase() + "_event");
	}
	
	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it to
	 * Radio249558_playlist.json. The manager's current playlist is seeded with an empty playlist
	 * of the same path and id. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void refreshPlaylist()
	{		
		// Request the Manager start a new Task to expand the playlist
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.action.EXPAND", 
								   null, 
								   getApplicationContext(), 
								   Radio249558_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio249558/radio_playlist_888861_605259_249558"; // playlist name
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName(); // player ID
		
		Radio249558_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set extras
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249558_track_files);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249558_track_titles);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249558_track_descriptions);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249558_track_types);

		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249558_playlist.json");
		
		// Set flag to save the expanded playlist
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startProgress();
	}
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
	 * expansion.
	 */
	private void
	loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.action.LOAD", 
								   null, 
								   this, 
								   Radio249558_PlaylistManager.class);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249558_playlist.json");
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
	 * row, then plays an auto-play track only when it would not interrupt. That means when the
	 * service is stopped, or when it is paused on a different playlist.
	 */
	private void
	refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, 
						   				                 this, 
						  				 				 this, 
						  				 				 playlist,
						  				 				 R.layout.audio_list_row_radio249558));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore last selected position
		SharedPreferences prefs = getPreferences(0);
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
			if (autoPlayTrack >= 0) // jump to the selected track
			{
				boolean sameService = playlist.isSameAs(audioService.getPlaylist());
				
				// For example, with the service paused on this same playlist, autoPlayTrack is
				// consumed but nothing starts, so the paused track keeps its place.
				if (audioService.isStopped() || (audioService.isPaused() && !sameService))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Returning here leaves pendingAutoPlay untouched, so a later call can still use
				// it.
				if (!pendingAutoPlay)
				{
					return;
				}
				
				boolean sameService = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !sameService))
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist slot before the
	 * SAVE action is sent, because the intent itself carries only the file name.
	 */
	private void
	savePlaylist()
	{
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.action.SAVE", 
			  					   null, 
			  					   this, 
			  					   Radio249558_PlaylistManager.class);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249558_playlist.json");
		
		Radio249558_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	private void
	savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1 (nothing fully visible) is stored as 0, so
			// scrollToPosition always gets a valid row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) // no visible items
			{
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so the values exist before the manager or a
					// new instance reads them.
					editor.commit();
				}
			}   	
		}
	}
	
	@Override
	public final void
	onItemClick(int index)
	{
		// Negative indexes, which can come from rows without a position, are ignored.
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void 
	onCreateContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for an invalid index. The track index is carried as each menu item's id
		// and the action as its group, for onContextItemSelected to decode.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (canSetRingtone && hasPhone())
			{
				menu.add(CONTEXT_MENU_SET_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification)
			{
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm)
			{
				menu.add(CONTEXT_MENU_SET_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(CONTEXT_MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean 
	onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		
		// An id of -1 is not one of the rows this activity adds, so it goes to the superclass.
		if (index == -1)
		{
			return (super.onContextItemSelected(item));
		}
		
		int group = item.getGroupId();

		switch (group)
		{
			case CONTEXT_MENU_PLAY_GROUP:
			case CONTEXT_MENU_RUN_GROUP:
			{
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_PAUSE_GROUP:
			{
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; on any other row they do nothing.
				if (audioService != null && 
					playlist != null && 
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					
					Intent bpnIntent = new Intent(audioService.getPauseAction(), 
							  					  null, 
							  					  this, 
							  					  audioService.getClass());
					startService(bpnIntent);
				}
				break;
			}
			case CONTEXT_MENU_STOP_GROUP:
			{
				if (audioService != null && 
					playlist != null && 
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					
					Intent bpnIntent = new Intent(audioService.getStopAction(), 
							  					  null, 
							  					  this, 
							  					  audioService.getClass());
					startService(bpnIntent);
				}
				break;
			}
			case CONTEXT_MENU_RESET_POSITION_GROUP:
			{
				// Resetting the current track stops playback first and then zeroes its stored
				// progress. Any other row only has its progress zeroed, which needs the cache
				// service.
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(false);
						
						audioService.stopPlayback();
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getItemUrl(index), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getItemUrl(index), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_SHARE_GROUP:
			{
				if (canShare)
				{
					Intent textIntent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppTitles.getTitle(this, 
																							  themeId));
							}
							
							textIntent = new Intent(Intent.ACTION_SEND);
							textIntent.setType("text/plain");
							textIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, 
									   	   R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, 
									   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (textIntent != null)
					{
						startActivity(textIntent);
					}
				}
				break;
			}
			// The three sound-setting actions first need the system write-settings permission,
			// then storage permission in setMediaWithPermission, and finally start
			// SetRingtoneService.
			case CONTEXT_MENU_SET_RINGTONE_GROUP:
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setMediaWithPermission(REQ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, index);
					}
				}
				break;
				
			case CONTEXT_MENU_SET_NOTIFICATION_GROUP:
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						setMediaWithPermission(REQ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, index);
					}
				}
				break;
				
			case CONTEXT_MENU_SET_ALARM_GROUP:
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						setMediaWithPermission(REQ_WRITE_EXTERNAL_STORAGE_SET_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_SET_ALARM, index);
					}
				}
				break;

			case CONTEXT_MENU_TRACK_INFO_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						trackInfoItem = audioItem;
						// Open the "Getting track info" dialog
						showDialog(DIALOG_GETTING_TRACK_INFO);
				    }
			    }
				break;
				
			// Download-and-play wraps a PLAY intent for the audio service in a PendingIntent,
			// which the cache service fires when the file is ready. A nested PendingIntent lets
			// the service load this playlist from the manager if it has to. Separate IdGenerator
			// request codes keep the two PendingIntents distinct, since the system matches
			// PendingIntents by intent and request code.
			case CONTEXT_MENU_DOWNLOAD_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						int requestId = IdGenerator.next();
						
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						
						// The service will start playing the track
						Intent bpnIntent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", 
													  null, 
													  this, 
													  AudioService.class);
						bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);
						bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

						if (playlist != null)
						{
							bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", playlist.id);
						}
						bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX", Radio249558_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", title);
						}
						
						// If the service needs to load the playlist, 
						// it needs a PendingIntent to load Radio249558_PlaylistManager
						Intent intent = Radio249558_PlaylistManager.createLoadIntent(this, "Radio249558_playlist.json");
						bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, 
																																IdGenerator.next(), 
																																intent, 
																																0));

						// Intent must be wrapped in a PendingIntent before passed to the AudioCacheService
						PendingIntent bpnPendingIntent = PendingIntent.getService(this, 
																				  requestId, 
																				  bpnIntent, 
																				  0);
						if (bpnPendingIntent == null)
						{
							Toast.makeText(this, 
										   R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// When bound, the cache service is called directly. Otherwise a DOWNLOAD
						// intent with AUTOPLAY true and the same PendingIntent starts it.
						if (audioCacheService != null) // bound
						{
						   	audioCacheService.download(audioItem.url, false, true, bpnPendingIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", 
															null, 
															getApplicationContext(), 
															AudioCacheService.class);
							cacheIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", bpnPendingIntent);
							startService(cacheIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
			    }
				break;

			// Save downloads the file without playing it, either by a direct call or by an
			// AUTOPLAY false intent.
			case CONTEXT_MENU_SAVE_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && 
						audioItem.isDownloadable() && 
						!audioItem.type.isLive())
					{
						if (audioCacheService != null) // bound
						{
							audioCacheService.downloadFile(audioItem.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", 
															null, 
															getApplicationContext(), 
															AudioCacheService.class);
							cacheIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			// Cancelling a download needs the bound cache service; without it the request is
			// silently ignored.
			case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
				
			case CONTEXT_MENU_DELETE_CACHED_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null) // bound
						{
							audioCacheService.deleteCached(audioItem.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
															null, 
															getApplicationContext(), 
															AudioCacheService.class);
							cacheIntent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			default:
			{
				return (super.onContextItemSelected(item));
			}
		}
		
		return true;
	}

	private void
	startProgress()
	{
		// The spinner is the refresh item's expanded action view. Before the menu exists, the
		// request is only remembered in startProgressWhenReady.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void
	stopProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void
	updatePlaybackUi()
	{	
		// Nothing is shown until the service is bound, and only a service on this playlist updates
		// the controls.
		if (audioService == null)
		{
			return;
		}
		
		if (isPlayingThisPlaylist())
		{
			if (audioService.hasTrack()) // not pending
			{
				// The title is set only when the view is not cached yet, which is the case after
				// onStop or playTrack. Otherwise broadcasts keep it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				// A position of -1 means unknown and is shown as "0:00".
				setCurrentTime((pos != -1) 
							   ? TimeFormatter.format(pos) 
							   : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// start updating the progress timer
					final int kProgressDelay = 1000; // 1 sec.
					// The first progressUpdater run is scheduled one second out, and it keeps
					// reposting itself while playing.
					currentTimeView.postDelayed(progressUpdater, kProgressDelay);
				}
			}
			else // pending
			{
				setCurrentTime("0:00");
			}
		
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void
	updatePlayPauseButtons(boolean playing)
	{
		// Pause replaces play only when the service is playing this playlist. Playing another list
		// still shows play here.
		boolean showPause = playing;
		if (showPause)
		{
			showPause = isPlayingThisPlaylist();
		}
		
	    if (playButton == null)
	    {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null)
	    {
			if (showPause)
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
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else // hide Pause
			{
				pauseButton.setVisibility(View.GONE);
			}
	    }
	}

	private void
	startBlinker()
	{
		// Halts the BlinkController and leaves the time visible, so an invisible phase of the
		// blink is not left on screen.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void
	stopBlinker()
	{
		// Starts the BlinkController, making the time display flash; this is used while the
		// service is paused.
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void
	resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private boolean
	isNewBadHtml(String url)
	{
		// A null URL returns false, so onPrepareDialog shows empty info without starting a lookup.
		return (url != null && !url.equals(lastBadHtml));
	}

	private boolean
	cacheFileExists(String path)
	{
		// False when the cache is unbound or the path is null or empty; otherwise the cache
		// service turns the stored path into a file path to test.
		return audioCacheService != null && 
			   path != null && 
			   path.length() > 0 && 
			   new File(audioCacheService.getCachePath(path)).exists();
	}

	private void
	showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Pending lookup state is cleared at once, and the dialog swap is posted to the main
		// thread because callbacks may arrive from elsewhere.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	private void
	setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// With stream info, the title gets the current song below a blank line, for example
		// "Station A", then a blank line, then "Song B". The status section lists online state,
		// listeners, peak, maximum and bitrate, one per line. Tag fields are always cleared,
		// because live streams have none.
		if (info != null && info != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 
							 ? item.title + separator + separator + info.getSongTitle() 
							 : item.title;
			shoutcast = new StringBuilder()
						.append(getString(info.online != 0 
										  ? R.string.metadata_status_online 
										  : R.string.metadata_status_offline)).append(separator)
						.append(getString(R.string.metadata_current_listeners, 
										  Integer.valueOf(info.currentListeners), 
										  Integer.valueOf(info.uniqueListeners))).append(separator)
						.append(getString(R.string.metadata_peak_listeners, 
										  Integer.valueOf(info.peakListeners))).append(separator)
						.append(getString(R.string.metadata_max_listeners, 
										  Integer.valueOf(info.maxListeners))).append(separator)
						.append(getString(R.string.metadata_bitrate, 
										  Integer.valueOf(info.bitrate))).toString();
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

	/**
	 * Aligns a freshly loaded playlist with the one the service holds and then gives it to the
	 * service. If the two differ and are not the same list, it returns early, leaving the service
	 * on its own list.
	 */
	private void
	syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.init();
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
					{
						return;
					}
					
					// The service's current index is kept only if it still points at the service's
					// current item. Otherwise the item is found in the new list by equality and
					// then by URL; for example, a reordered list moves the index to wherever that
					// URL now sits.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								index = playlist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service whenever it has a playlist,
				// whether or not the index needed repair.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	private void 
	setRepeatMode(Playlist.RepeatMode mode, 
				  String 			   msg)
	{
		// The mode goes to the service, the playlist and the audio preferences, so it survives
		// restarts. The toast shows only for non-empty messages.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Persist the change
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	private void
	setShuffleMode(Playlist.PlayOrder order, String msg)
	{
		// The order is written to both the local playlist and the service's playlist object, which
		// may be different objects, and persisted for getShuffleMode.
		if (playlist != null)
		{
			playlist.playOrder = order;
		}
		
		Playlist service;
		if (audioService != null)
		{
			service = audioService.getPlaylist();
		}
		else
		{
			service = null;
		}
		if (service != null)
		{
			service.playOrder = order;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Persist the change
				editor.putString(PREF_PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	private void 
	setMediaWithPermission(int requestCode, int index)
	{
		// The pending fields are set first, because both the rationale dialog and the permission
		// result read them later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, 
				   							  Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			!= PackageManager.PERMISSION_GRANTED) 
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
						   							 				Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				String title = getString(R.string.file_save_permission_request);
				showConfirmDialog(title, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio249558.this, 
																  new String[] { 
																				 Manifest.permission.WRITE_EXTERNAL_STORAGE 
																			   }, 
																  pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex  = -1;
								break;
							}
						} // switch
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void
					onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex  = -1;
					}
				});
			}	
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, 
												  new String[] { 
																 Manifest.permission.WRITE_EXTERNAL_STORAGE 
																}, 
												  requestCode);
			}
		}
		else // already has WRITE_EXTERNAL_STORAGE permission
		{
			// With storage permission already granted, the sound is set at once and the pending
			// fields are cleared.
			switch (requestCode)
			{
				case REQ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
				{
					startSetRingtoneService(index, 
											RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION:
				{
					startSetRingtoneService(index, 
											RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQ_WRITE_EXTERNAL_STORAGE_SET_ALARM:
				{
					startSetRingtoneService(index, 
											RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex  = -1;
		}
	}
	
	private void 
	requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system page where the user grants this package write-settings
						// access. The outcome is checked in onActivityResult under
						// REQ_WRITE_SETTINGS.
						Intent changeSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						changeSettings.setData(Uri.parse("package:com.QuariRio.RadioPlayer")); 
						startActivityForResult(changeSettings, REQ_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex  = -1;
						break;
					} // default
				} // switch
			}
		}, new DialogInterface.OnCancelListener() 
		{
			@Override
			public void
			onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex  = -1;
			}
		});
	}
	
	private void
	showConfirmDialog(String message, 
					  DialogInterface.OnClickListener buttonListener,
					  DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; its `which` argument tells OK from Cancel.
		new AlertDialog.Builder(this)
									  .setMessage(message)
									  .setPositiveButton(android.R.string.ok, buttonListener)
									  .setNegativeButton(android.R.string.cancel, buttonListener)
									  .setOnCancelListener(cancelListener)
									  .create()
									  .show();
	}

	private void
	showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast is created lazily and reused, with only its text replaced for each
			// message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	private
	boolean
	isPlayingThisPlaylist()
	{
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return (audioService != null && 
				playlist     != null && 
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean
	canWriteSettings()
	{
		// From API 23 on, writing system settings needs the user-granted special access; earlier
		// versions need no check.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
	
		return true;
	}
	
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null)
		{
			// PHONE_TYPE_NONE means the device has no telephony radio. A missing telephony service
			// is treated as having a phone.
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			// no telephony service
			return true;
		}
	}
	
	private String 
	getRingtoneTypeName(int ringtoneType) 
	{
		int resId;
		
		// Only the three RingtoneManager types used by this screen are valid; any other value
		// throws.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return getString(resId);
	}
	
	private SharedPreferences
	getAudioPreferences()
	{
		// The shared audio preferences file holds the repeat mode and play order under
		// PREF_REPEAT_MODE and PREF_PLAYLIST_MODE.
		return getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void
	setCurrentTime(String value)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(value);
		}
	}
	
	private void
	startSetRingtoneService(int index, int ringtoneType)
	{
		// Setting a sound needs mounted external storage, a valid track index and a non-live item.
		// A ringtone also needs a phone. Each failure shows its own toast.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (!audioItem.type.isLive()) // can't set streams as the ringtone/notification/alarm
					{
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, 
										   R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else // go ahead and set it
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							startService(intent);
						}
					}
					else
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, 
						   			   message, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, 
								   R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, 
							   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else // no external storage 
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, 
						   message, Toast.LENGTH_LONG).show();
		}
	}
	
	private void
	playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set on the playlist before the adapter is read, so the adapter's row
			// and the service's index match. recyclerView must already exist.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoStart(false);

			Intent bpnIntent = new Intent(audioService.getPlayAction(),
										  null, 
						 				  this, 
						 				  audioService.getClass());
			bpnIntent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", index);

			startService(bpnIntent);
			
			// Clearing the cached title view makes the next updatePlaybackUi fill in the new
			// track's title.
			trackTitleView = null;
			
			// Bind service
			if (!serviceBound)
			{
				// If not yet bound, the play intent is also used to bind. The UI update then
				// happens in onServiceConnected instead of here.
				serviceBinding = true;
				
				bindService(bpnIntent, 
							audioConnection, 
							Context.BIND_AUTO_CREATE);
				return;
			}
			
			updatePlaybackUi();
		}
	}
	
	private void
	setTrackTitle(String title)
	{
		// Stored before the view is touched, so the text is saved even when the view is missing.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Reposts itself every 1000 ms while the service reports playing and stops rescheduling once
	 * it does not. It drives the seek bar when one is held and otherwise only the time label.
	 */
	private Runnable progressUpdater =  new Runnable()
	{
		@Override
		public void 
		run()
		{
			if (audioService == null)
			{
				return;
			}
			
			if (seekBar != null)
			{
				final int pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					final int kProgressDelay = 1000; // 1 sec.
					seekBar.postDelayed(progressUpdater, kProgressDelay);
				}
			}
			else // no seek bar, just update the time display
			{
				final int pos = audioService.getPosition();
				if (pos != -1)
				{
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					final int kProgressDelay = 1000; // 1 sec.
					currentTimeView.postDelayed(progressUpdater, kProgressDelay);
				}
			}
		}
	};

	public class 
	SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (!"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class 
	AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent) 
		{
		}
	}
	
	public class 
	AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service's playlist is this screen's playlist, so
			// another player's updates never change these controls.
			if (!Radio249558.this.isPlayingThisPlaylist()) // not this activity
			{
				return;
			}
			
			if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
				intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
				
				// The state name in the extra selects the branch. Every state change ends by
				// redrawing the list, so row indicators follow the service.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					case Preparing:
					{	
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true); // hide Play
						startBlinker();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{	
						resetProgress();
						updatePlayPauseButtons(false); // show Play
						startBlinker();
						// A stop clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{	
						updatePlaybackUi();
						updatePlayPauseButtons(true); // hide Play
						startBlinker();
						break;
					}
					case Paused:
					{	
						updatePlayPauseButtons(false); // show Play
						stopBlinker();
						break;
					}
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{	
					// The seek position defaults to 0 when the extra is missing.
					final int pos = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else // no seek bar, just update the time display
				{
					final int pos = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
				return;
			}	
			
			if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text that arrives after a
				// stop, while the title is not that placeholder, is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped && 
						statusText != null && 
						!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
				return;
			}	
			
			// Track changes need no handling here; an error with a message shows that message as
			// the title.
			if (!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action) && 
				"com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action))
			{
				String reason = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
				if (reason != null)
				{
					setTrackTitle(reason);
				}
			}
		}
	}

	public class 
	PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, so it compares the service against the
				// list that was shown until now.
				boolean isService = audioService != null && 
									(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// A loaded list always starts with repeat off and takes the play order from
				// getShuffleMode, where the stored preference wins.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder order = getShuffleMode();

				Playlist loadedPlaylist = Radio249558_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{	
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playOrder = order;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// A loaded list is saved again at once. The expanded branch below skips this
					// because its expand request already asked the manager to save.
					savePlaylist();
					
					if (isService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && 
						isPlayingThisPlaylist() && 
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopBlinker();
					}
				}
				return;
			}
			
			// No usable saved copy, so the list is rebuilt through expansion.
			if ("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
				return;
			}
			
			if ("com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isService = audioService != null && 
									(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder order = getShuffleMode();

				Playlist loadedPlaylist = Radio249558_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{	
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playOrder = order;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (isService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				
				stopProgress();
				return;
			}
			
			// Errors carry a status name. Only ERROR_EXPANDING needs action here, which is
			// stopping the spinner started by refreshPlaylist.
			if (!"com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && 
				"com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus requestStatus = PlaylistStatus.valueOf(status);
					
					switch (requestStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	
	@Override
	protected void 
	onToolbarSwatchReady(int primaryTextColor,
						 int secondaryTextColor)
	{
		// A white primary color is ignored; any other color tints the controls bar background.
		if (primaryTextColor != Color.WHITE)
		{
			toolbarColor = primaryTextColor; 
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(secondaryTextColor);
	}

	private void
	applyToolbarColor(int secondaryTextColor)
	{ 	
	    // A white secondary color, including -1 from onCreate, means no swatch color, so the
	    // toolbar theme's text color is used instead.
	    if (secondaryTextColor != Color.WHITE)
	    {
	    	textColor = secondaryTextColor;
	    }
	    else
	    {
	    	// Get the defaults
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
			{	
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
	    }
	    
	    accentColor = textColor;
	    
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{	
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), 
										   textColor);
		}
		
		ImageView icon = null;
		
    	// Player Controller button colors 
	    icon = (ImageView)findViewById(R.id.play);
	    if (icon != null)
	    {
	    	icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	
	    icon = (ImageView)findViewById(R.id.pause);
	    if (icon != null)
	    {
	    	icon.setColorFilter(textColor, 
	    						PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView textView = (TextView)findViewById(R.id.track_title);
	    if (textView != null)
	    {
	    	textView.setTextColor(textColor);
	    }
	    
	    textView = (TextView)findViewById(R.id.time_current);
	    if (textView != null)
	    {
	    	textView.setTextColor(textColor);
	    }
	    
	    icon = (ImageView)findViewById(R.id.stop);
	    if (icon != null)
	    {
	    	icon.setColorFilter(textColor, 
	    						PorterDuff.Mode.SRC_IN);
	    }
	}
	
	private String 
	buildNowPlayingText(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)" using only the parts present, then adds the URL for
		// shareable items. For example, title "Song", artist "A", no album and year "1999" gives
		// "Song (A, 1999)". An item with no title shares just its URL.
		String nowPlaying = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}
				
				if (audioItem.isShareable())
				{
					// A title is always non-empty at this point, so the URL follows after a space.
					nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				else
				{
					nowPlaying = title;
				}
			} // no title
			else if (audioItem.url != null && audioItem.url.length() > 0)
			{
				nowPlaying = audioItem.url;
			}
		}
		
		// The result is always wrapped in the listening_to string, even when nowPlaying is empty.
		return getString(R.string.listening_to, nowPlaying);
	}
	
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Activity result code for the write-settings screen.
	 */
	private static final int REQ_WRITE_SETTINGS                          = 50;
	/**
	 * These three codes serve both as permission request codes and as the pending action recorded
	 * in pendingRequestCode.
	 */
	private static final int REQ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE     = 1;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_SET_ALARM        = 3;
	
	/**
	 * Context menu group ids. Each value is distinct, because the group alone selects the action
	 * in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE_GROUP        = 1; 
	private static final int CONTEXT_MENU_SET_NOTIFICATION_GROUP    = 2; 
	private static final int CONTEXT_MENU_SET_ALARM_GROUP           = 3; 
	private static final int CONTEXT_MENU_SHARE_GROUP               = 4; 
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP          = 6; 
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP            = 11; 
	private static final int CONTEXT_MENU_SAVE_GROUP                = 12; 
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP     = 13; 
	private static final int CONTEXT_MENU_PLAY_GROUP                = 14; 
	private static final int CONTEXT_MENU_RUN_GROUP                 = 15; 
	private static final int CONTEXT_MENU_PAUSE_GROUP               = 16; 
	private static final int CONTEXT_MENU_STOP_GROUP                = 17; 
	private static final int CONTEXT_MENU_RESET_POSITION_GROUP      = 18; 
	private static final int CONTEXT_MENU_DELETE_CACHED_GROUP       = 19; 
	
	/**
	 * Returns the stored play order, or the playlist's or service's order when none is stored.
	 */
	private Playlist.PlayOrder getShuffleMode()
	{
		String stored = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		Playlist.PlayOrder shuffleMode = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
		
		// With no stored preference, the play order is taken from the local playlist, then from
		// the service, and finally defaults to SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.playOrder;
			}
			if (audioService != null)
			{
				return audioService.getPlayOrder();
			}
			shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
}
