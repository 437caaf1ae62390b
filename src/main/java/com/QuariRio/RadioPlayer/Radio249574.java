/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built on the spot from resource arrays or, when it is expandable, loaded, expanded and
 * saved by Radio249574_PlaylistManager. That service hands the Playlist object over through its
 * static shared-playlist calls and reports back with local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers three local receivers, and onStop unbinds and
 * unregisters them, so the service and receiver fields mean something only between those two
 * calls. Ringtone-type requests travel through context menu groups, permission prompts and the
 * system write-settings screen in pendingType and pendingIndex, while track details are fetched by
 * background tasks behind two managed dialogs whose text fields are saved with the instance state.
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
 * Screen for one radio playlist. It listens for row clicks and row context menus from
 * AudioListAdapter, and for clicks on the control buttons, which onCreate wires to this same
 * instance.
 */
public class Radio249574
		extends AndromoActivity
		implements View.OnClickListener,
		           AudioListAdapter.ItemClickListener,
		           AudioListAdapter.ContextMenuListener
{
	/**
	 * Bundle keys for the text shown in the track-info dialog. onSaveInstanceState writes these
	 * fields and onCreate reads them back, so an open dialog shows the same content after the
	 * activity is recreated.
	 */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Bundle key for lastBadHtml, so the URL that isNewHtml compares against survives recreation.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	/**
	 * Bundle key for pendingItem, stored as a Parcelable only while a track-info lookup is under
	 * way. On restore, its presence also counts as showing track info in onCreate.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/**
	 * Managed dialog id for the indeterminate progress dialog. Showing it makes onPrepareDialog
	 * start the lookup task, and showTrackInfo removes it when the result arrives.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Managed dialog id for the track-info dialog, built in onCreateDialog and filled from the
	 * trackInfo fields in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/**
	 * Compared against Environment.getExternalStorageState() in setAsRingtone. A ringtone is set
	 * only when the state equals this string.
	 */
	private static final String EXTERNAL_STORAGE_MOUNTED = "mounted";
	/**
	 * Action of the intent used to bind AudioService in onStart.
	 */
	private static final String START_INTENT = "com.QuariRio.RadioPlayer.audio.action.START";
	/**
	 * Bundle keys for the playlist and refresh-menu flags, so a recreated activity keeps showing
	 * the refresh action and a pending spinner.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Key in the activity's private preferences (getPreferences), not in the shared
	 * PREFERENCES_NAME file. savePlaybackState stores the first fully visible row under it, and
	 * refreshAdapter scrolls back there.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Key in the PREFERENCES_NAME file holding a Playlist.PlayOrder name. setShuffleMode writes it
	 * and getPlaybackMode turns it back into the enum with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Intent extra naming a zero-based track to start once the service and playlist are ready.
	 * onCreate reads it into autoPlayTrack, with -1 meaning none.
	 */
	protected static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	/**
	 * Name of the shared preferences file returned by getAppPreferences, which holds the shuffle
	 * and repeat settings.
	 */
	private static final String PREFERENCES_NAME = "com.QuariRio.RadioPlayer.AudioActivity";
	/**
	 * Request code for the system write-settings screen started by requestWriteSettings.
	 * onActivityResult matches it to resume the pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Playlist file name sent with every LOAD, SAVE and EXPAND request to the playlist manager.
	 */
	private static final String PLAYLIST_FILE = "Radio249574_playlist.json";
	/**
	 * Key under which setRepeatMode stores the RepeatMode name in the PREFERENCES_NAME file.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * These three codes serve both as runtime-permission request codes and as the pendingType
	 * values. requestStorageAndSet and onRequestPermissionsResult map them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	
	/**
	 * Shared by every instance of this class through the static field. isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/*
	 * Activity state
	 */

	int appNameResId = -1;
	
	/**
	 * Muted swatch colour from onToolbarSwatchReady, applied as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * The activity's playlist, shown in the list. It can be swapped for the service's own instance
	 * in onServiceConnected when both describe the same playlist, or for the manager's shared
	 * playlist after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the playlist comes from the playlist manager instead of being built in place. It
	 * decides whether onCreate loads, onRestart reloads or re-expands, and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both the service and the playlist are available. It is
	 * cleared as soon as that attempt is made.
	 */
	private boolean playOnLoad;
	/**
	 * pendingType and pendingIndex hold one ringtone-type request and its row while permission
	 * dialogs or the settings screen are open. -1 in either field means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Track to play automatically, taken from the launch intent. onServiceConnected or
	 * refreshAdapter consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
	 * saved with the instance state.
	 */
	private String statusText;
	
	/**
	 * Layout manager of the list, also used to save and restore the scroll position.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/*
	 * Audio player
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Background pass that reconciles cache entries with files and playback. It is started when
	 * the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Control buttons, looked up lazily so later code can find them after the controls stub is
	 * inflated.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Default tint and text colours for the controls. applyToolbarTheme replaces them.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	
	/*
	 * Track info dialog
	 */
	
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is captured when state is saved and reapplied
     * after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, set by showTrackInfo or the lookup callbacks and read by
     * onPrepareDialog. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is non-null from the context menu choice until the
	 * lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL that isNewHtml treats as not new; a live item with this URL skips the stream lookup.
	 * Declared volatile so writes from one thread are visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog should be shown. The dialog's OK button and cancel clear
	 * it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	/*
	 * Other
	 */
    private Toast toast = null;

	/*
	 * Player state
	 */
	
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop unbinds. Together with serviceBound, it keeps
	 * onStart from binding a second time.
	 */
	private boolean serviceBinding = false;
	/**
	 * Service object taken from the binder in onServiceConnected and set to null in onDestroy.
	 * Many methods check it for null because binding is asynchronous.
	 */
	private AudioService audioService;

	/*
	 * Context menu options
	 */

	private boolean ringtoneAllowed = false;

	/**
	 * These flags gate the matching context menu entries and also their handlers in
	 * onContextItemSelected, so a disabled action is ignored even if its group id arrives.
	 */
	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;
	
	private boolean showShareAction = true;

	/**
	 * Views found lazily with findViewById. onStop sets trackTitleView and seekBar to null so they
	 * are looked up again later.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Records a spinner start asked for before the refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Refresh action item, null when the menu has none or has not been built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh action. Expandable playlists set it.
	 */
	private boolean needRefreshAction;

	/**
	 * Bound cache service. cacheBound holds the bindService result until onServiceConnected sets
	 * it again.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Visibility to apply on the next blink tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it, which is the
	 * UI thread for an activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation recorded at creation.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the analytics event name by lowercasing "Radio" and appending "_event", giving
	 * "radio_event".
	 */
	private static String getEventNameAnalytics() {
		return "Radio".toLowerCase() + "_event";
	}


	/*
	 * Service connections
	 */
	
	private ServiceConnection audioConnection =
		new ServiceConnection()
		{
			// Called when the bind from onStart or playTrackAt completes. It stores the service,
			// refreshes the controls, restarts the pause blink, reconciles playlists, and then
			// performs any one-time auto-play.
			@Override
			public void onServiceConnected(
				ComponentName className,
				IBinder service
			)
			{
				ServiceBinder serviceBinder = (ServiceBinder) service;
				// audioService can still be null after this line, which is why every use below
				// checks it.
				audioService = (AudioService) serviceBinder.serviceReference.get();
				serviceBound = true;
				
				// Refreshes title, elapsed time and buttons now that service state can be read.
				updateStatus();

				// A paused player of this playlist gets the blinking elapsed-time display,
				// matching what a Paused broadcast would do.
				if (audioService != null && isPlayingPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
				
				/*
				 * Sync the selected playlist with the service's playlist
				 */
				
                if (playlist != null && audioService != null)
				{
                    // When the service holds no playlist or an empty one, this activity's playlist
                    // becomes the service's playlist, with auto start turned off.
                    Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0)
					{
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
					}
					else
					{
						// When the service already plays an equivalent playlist, the activity
						// adopts the service's instance. The list then shows the service's current
						// index and state, and the adapter is pointed at that same object.
						if (playlist.isSameAs(p))
						{
							playlist = p;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							
							AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
							
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}
					}
					
					// A track named by the launch intent wins over playOnLoad, and both are
					// cleared so auto-play happens once. For example, AutoPlayTrack=2 plays row 2
					// and sets autoPlayTrack back to -1.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						playOnLoad = false;
					}
					else if (playOnLoad)
					{
						playTrackAt(0);
						playOnLoad = false;
					}
				}
			}

			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			public void onServiceDisconnected(ComponentName className)
			{
				serviceBound = false;
			}
		};
		
		
	
	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			// On each connection, the cache file is opened, this playlist's cache data is
			// requested, and a new CacheSyncTask reconciles each item's cache state with the files
			// on disk and the player.
			public void onServiceConnected(
				ComponentName className,
				IBinder service
			)
				{
					ServiceBinder serviceBinder = (ServiceBinder) service;
					audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
					cacheBound = true;

					audioCacheService.openCache("audio_cache.dat");
					audioCacheService.requestLoad("Radio249574_cache.dat");
					cacheTask = new CacheSyncTask();
					// The task reads the playlist and both services through this activity
					// reference, so it must be set before execute.
					cacheTask.activity = Radio249574.this;
					cacheTask.execute();
				}

	        public void onServiceDisconnected(ComponentName arg0)
	        {
	            cacheBound = false;
	        }
		};
	
		
	/*
	 * Blinker
	 */
	
	private BlinkController blinker =
		new BlinkController(new Runnable()
			{

				// Each tick applies blinkVisible and then inverts it, so successive ticks
				// alternate the elapsed-time text between visible and invisible.
				@Override
				public void run()
				{
					if (timeCurrentView != null)
					{
						if (blinkVisible)
							timeCurrentView.setVisibility(View.VISIBLE);
						else
							timeCurrentView.setVisibility(View.INVISIBLE);
						
						blinkVisible = !blinkVisible;
					}
				}
				
			});
	
	/**
	 * Builds the share text for one item. The title is followed by the non-empty album, artist and
	 * year in parentheses, separated by commas, and the URL is added when the item is shareable.
	 * The result is wrapped in R.string.listening_to.
	 */
	private String formatNowPlaying(AudioItem audio)
	{
		String nowPlaying = "";

		if (audio != null)
		{
			String title = audio.title;
			if (title != null && title.length() > 0)
			{
				String album = audio.album;
				String artist = audio.artist;
				String extra = audio.year;

				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showOther = (extra != null && extra.length() > 0);

				// Example: title "Song", album "", artist "Band", year "1999" gives "Song (Band,
				// 1999)". With none of the three present, the bare title is used.
				if (showAlbum || showArtist || showOther)
				{
					nowPlaying = title + " (";

					if (showAlbum)
					{
						nowPlaying += album;
						
						if (showArtist)
							nowPlaying += ", " + artist;
						
						if (showOther)
							nowPlaying += ", " + extra;
					}
					else
					{
						if (showArtist)
						{
							nowPlaying += artist;
							
							if (showOther)
								nowPlaying += ", " + extra;
						}
						else
						{
							if (showOther)
								nowPlaying += extra;
						}
					}
					
					nowPlaying += ")";
				}
				else
					nowPlaying += title;

				if (audio.isShareable())
					nowPlaying += " " + audio.url;
			}
			else
			{
				// Without a title the URL alone is used. If that is empty too, the listening_to
				// text is formatted with an empty string.
				String url = audio.url;
				
				if (url != null && url.length() > 0)
					nowPlaying = audio.url;
			}
		}
		
		nowPlaying =
			getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
	}

	/**
	 * Runs one ringtone-type request that needs WRITE_EXTERNAL_STORAGE. If the permission is
	 * granted, it applies the request at once and clears pending state. Otherwise it asks for
	 * permission, first explaining why if Android says a rationale should be shown, and
	 * onRequestPermissionsResult finishes the work using pendingIndex.
	 */
	private void requestStorageAndSet(int requestType, int index)
	{
		// Stored before any dialog so the callbacks can finish or cancel the request.
		pendingType = requestType;
		pendingIndex = index;
		
		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(
	        		this,
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE
	        ))
	        {
	        	// Show an explanation; the permission is requested if the user agrees

	        	String alertMessage =
	        		getString(R.string.file_save_permission_request);
	        	
	        	showRationaleDialog(
	        		alertMessage,
	    			new DialogInterface.OnClickListener()
					{	
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
			                    	// pendingType was set to requestType above, so the request
			                    	// code identifies the ringtone type in
			                    	// onRequestPermissionsResult.
			                    	ActivityCompat.requestPermissions(
			                    		Radio249574.this,
			                    		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			                    		pendingType
			                    	);

									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// A declined rationale leaves nothing pending.
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					
					new DialogInterface.OnCancelListener()
					{
						
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog without a button is treated like declining.
							pendingType = -1;
							pendingIndex = -1;
						}
					}
	        	);
	            
	            
	        }
	        else
	        {
	        	// No explanation needed, we can request the permission.
	        	
	        	ActivityCompat.requestPermissions(
	        		Radio249574.this,
	                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                requestType
			    );
	            
	            // pendingType and index are used in the callback's parameters.
	        }
		}
		else
		{
			// We have permission to write to external storage
			
			switch (requestType)
			{
				// Permission is already held, so the request type is mapped straight to its
				// RingtoneManager type.
				case RINGTONE_PERMISSION_REQUEST:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case NOTIFICATION_PERMISSION_REQUEST:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case ALARM_PERMISSION_REQUEST:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;

			}
			
			// Pending state is cleared here because no permission callback will follow.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMilliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the second makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent(
			"com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.action.LOAD",
			null,
			Radio249574.this,
			Radio249574_PlaylistManager.class
		);

		intent.putExtra(
			"com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE
		);

		intent.putExtra(
			"com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds
		);
		
		startService(intent);
	}
	
	// Show track info
	
	void showTrackInfo(
		final AudioItem audio,
		final StreamInfo info
	)
	{
		// The lookup has finished, so the task and item are dropped before the UI work is posted.
		infoTask = null;
		pendingItem = null;
		
		// On main thread...
		
		if (handler != null)
		{
			// Dialog work is posted to the handler because this method can be called when the
			// lookup result arrives rather than from a UI event.
			handler.post(
				new Runnable()
				{
					public void run()
					{
                        // The progress dialog is removed rather than dismissed, so the next lookup
                        // gets a newly created dialog.
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                        String title;

						// Real stream info puts the current song under the item title after two
						// line breaks, and builds a status block of online state, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						if (info != null && info != StreamInfo.empty())
						{
							String eol =
								System.getProperty("line.separator");
						        	
						    if (info.getSongTitle().length() > 0)
								title =
									audio.title
									+ eol
									+ eol
									+ info.getSongTitle();
							else
								title = audio.title;
							
                            // Any non-zero online value selects the online text.
                            String status =
								getString(
									info.online != 0 ?
										R.string.metadata_status_online :
									R.string.metadata_status_offline
								)
								+ eol;
								
							status += getString(
                                R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners
							)
							+ eol;
								
							status += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
							)
							+ eol;

							status += getString(
								R.string.metadata_max_listeners,
								info.maxListeners
							)
							+ eol;

                            status +=
								getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate
								);

							// Shown in the dialog's stream section; an empty value hides that
							// section.
							trackInfoShoutcast = status;
						}
						else
						{
							// Without stream info, the dialog shows only the item title and
							// description.
							title = audio.title;
                            trackInfoShoutcast = "";
						}

						// Stream results carry no artist, album or year, so those sections are
						// cleared and hidden.
						trackInfoTitle = title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audio.description;
						// A new result always opens scrolled to the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
						isNewHtml(audio.url);
					}
				}
			);
		}
	}
	
	/**
	 * Applies a play order to the activity's playlist and to the service's playlist, which may be
	 * the same object. It saves the order's name for getPlaybackMode and shows the message when
	 * one is given.
	 */
	private void setShuffleMode(
		Playlist.PlayOrder playOrder,
		String message
	)
	{
		if (playlist != null)
			playlist.playOrder = playOrder;
		
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		
		if (p != null)
			p.playOrder = playOrder;

		/*
		 * Set persistent preference
		 */

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				String setting = playOrder.name();
				editor.putString(PLAYLIST_MODE, setting);
				// commit writes synchronously, so the setting is on disk before the toast appears.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showMessage(message);
	}

	/**
	 * Applies a repeat mode through the service, sets it on the activity's playlist, saves the
	 * mode's name under REPEAT_MODE, and shows the message when one is given.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode,
		String message
	)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		/*
		 * Set persistent preference
		 */

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				String setting = repeatMode.name();
				editor.putString(REPEAT_MODE, setting);
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showMessage(message);
	}

	/**
	 * Row tap from the adapter; a negative index means no valid row and is ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		
		playTrackAt(index);
		getEventNameAnalytics();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. The group id selects the action (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the item id carries the row index, which onContextItemSelected decodes.
	 * An invalid index produces an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audio = playlist.getItem(index);
			
			if (audio != null)
			{
				menu.setHeaderTitle(audio.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// A ringtone needs telephony hardware, so the entry is left out on devices with no
			// phone type.
			if (ringtoneAllowed && isPhoneAvailable())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249574_activity_title);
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
		// Parent screen class names come from a string array resource.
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
		// Reachability is delegated to the static parent checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void
			onActivityResult(
				int requestCode,
				int resultCode,
				Intent data
			)
	{
		// Coming back from the system write-settings screen: if the permission is now granted and
		// a request is pending, the storage-permission step runs next. Otherwise the request is
		// dropped.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
						requestStorageAndSet(pendingType, pendingIndex);
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
				
			default:
				break;
		}
		
		// super is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    return;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Each control button is told apart by view id, and most actions are sent to the
			// service as startService intents with the service's own action strings.
			int id = v.getId();
		
			if (id == R.id.play)
			{
				// Play hands the activity's playlist to the service and starts at the playlist's
				// current index, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					// Start the service
					
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);

					intent.putExtra(
						"com.QuariRio.RadioPlayer.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);

					intent.putExtra(
						"com.QuariRio.RadioPlayer.extra.PLAYER_TYPE",
						3
					);

					startService(intent);
					
					getEventNameAnalytics();
					getActivityTitleForAnalytics();
				}
			}
			else
			if (id == R.id.pause)
			{
				// Pause and stop need only a connected service; the service decides what they
				// affect.
				if (audioService != null)
				{
					// Start the service
					
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);

					startService(intent);
				}
			}
			else
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// Start the service
					
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);

					startService(intent);
				}
			}
			else
			if (id == R.id.prev)
			{	
                // Previous moves the service when it plays this playlist. Otherwise it just moves
                // the local current index and redraws the rows so the selection follows.
                if (isPlayingPlaylist())
				{
					// Start the service
					
					Intent intent = new Intent(
                        audioService.getPreviousAction(),
						null,
						this,
                        audioService.getClass()
					);

					startService(intent);
				}
				else
				if (playlist != null)
				{
					playlist.previous();
				
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(
						this,
                        R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
			}
			else
			if (id == R.id.next)
			{
				// Next mirrors previous, using a MANUAL advance when the service is not playing
				// this playlist.
				if (isPlayingPlaylist())
				{
					// Start the service
					
					Intent intent = new Intent(
                        audioService.getNextAction(),
						null,
						this,
                        audioService.getClass()
					);

					startService(intent);
				}
				else
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(
						this,
                        R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
			}
			else
			if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes
				// SEQUENTIAL.
				Playlist.PlayOrder playOrder = getPlaybackMode();
				
				if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
					setShuffleMode(
						Playlist.PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				else
					setShuffleMode(
						Playlist.PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
			}
			else
			if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
				// or null mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null)
					mode = playlist.repeatMode;
					
				switch (mode)
				{
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						
						break;
						
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						
						break;
						
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row index set in onCreateContextMenu; -1 means no row and goes to
		// super.
		int position = item.getItemId();
		
		if (position != -1)
		{
			int id = item.getGroupId();

			// Groups that reach a break fall through to the final return true, so the selection
			// counts as handled even when nothing was done. Unknown groups go to super.
			switch (id)
			{
				case 1:
					// Set ringtone
					if (!ringtoneAllowed)
						break;
					
					// When the app may already write system settings, only storage permission is
					// still needed. Otherwise requestWriteSettings first explains and opens the
					// settings screen, and onActivityResult resumes from there.
					if (canWriteSettings())
						requestStorageAndSet(RINGTONE_PERMISSION_REQUEST, position);
					else
						requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
					
					return true;
					
				case 2:
					// Set notification sound
					if (!notificationAllowed)
						break;
	
					if (canWriteSettings())
						requestStorageAndSet(NOTIFICATION_PERMISSION_REQUEST, position);
					else
						requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, position);
					
					return true;
					
				case 3:
					// Set alarm sound
					if (!alarmAllowed)
						break;
	
					if (canWriteSettings())
						requestStorageAndSet(ALARM_PERMISSION_REQUEST, position);
					else
						requestWriteSettings(ALARM_PERMISSION_REQUEST, position);
					
					return true;
					
				case 4:
				{
					// Share track

					if (!shareAllowed)
						break;
					
					// Share builds the now-playing text for the chosen row. If that is empty it
					// uses the app title, and it reports a missing playlist or item with a toast.
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);
						if (audio != null)
						{
							String s = formatNowPlaying(audio);
							if (s.length() == 0)
								s = getString(
									R.string.listening_to,
									AppTitles.getTitle(this, appNameResId));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
					}
					else
						Toast.makeText(
							this,
                            R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
					
					break;
				}
				
				// Track info stores the row's item and shows the progress dialog. onPrepareDialog
				// then starts the lookup that matches the item's kind.
				case 6:
				{
					// Track info
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);
						
						if (audio != null)
						{
							audio.type.isLive();
							
							pendingItem = audio;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				}
					
				// Download and play, for downloadable items that are not live. The play request is
				// wrapped in a PendingIntent and handed to the cache service, so playback at this
				// row can start from that intent once the download finishes.
				case 11:
				{
					// Download and play
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);
						
						if (audio != null &&
							audio.isDownloadable() &&
							!audio.type.isLive())
						{
							// A fresh request code is used for each PendingIntent, because with
							// flags 0 Android returns an existing PendingIntent when request code
							// and intent match, instead of a new one.
							int privateRequestCode = com.QuariRio.RadioPlayer.IdGenerator.next();
							
							Playlist p = playlist;
							
							String title = audio.title;
							
							Intent serviceIntent = new Intent(
	                            "com.QuariRio.RadioPlayer.audio.action.PLAY",
								null,
								this,
								AudioService.class
							);
							
							// Put in parameters
							
							serviceIntent.putExtra(
                                "com.QuariRio.RadioPlayer.extra.TRACK_INDEX",
								position
							);
							
							serviceIntent.putExtra(
								"com.QuariRio.RadioPlayer.extra.PLAYER_TYPE",
								3
							);
							
							// The playlist id and manager prefix travel with the play request,
							// together with a PendingIntent that reloads the playlist file.
							if (p != null)
								serviceIntent.putExtra(
									"com.QuariRio.RadioPlayer.extra.PLAYLIST_ID",
									p.id
								);
							
							serviceIntent.putExtra(
								"com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX",
								com.QuariRio.RadioPlayer.Radio249574_PlaylistManager.getActionPrefix()
							);

							if (title != null && !title.isEmpty())
								serviceIntent.putExtra(
									"com.QuariRio.RadioPlayer.extra.TITLE",
									title
								);

							Intent loadIntent =
								com.QuariRio.RadioPlayer.Radio249574_PlaylistManager.newLoadIntent(
									this,
									PLAYLIST_FILE
								);
							
							PendingIntent playlistLoadIntent =
								PendingIntent.getService(
								    this,
									com.QuariRio.RadioPlayer.IdGenerator.next(),
									loadIntent,
									0
								);
							
							serviceIntent.putExtra(
								"com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT",
								playlistLoadIntent
							);
							
							PendingIntent autoPlayIntent = PendingIntent.getService(
								this,
								privateRequestCode,
								serviceIntent,
								0
							);
							
							if (autoPlayIntent != null)
							{
								// With the cache service bound, the download is requested
								// directly. Otherwise an explicit DOWNLOAD intent carries the URL,
								// the autoplay flag and the play PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.download(
										audio.url,
										false,		// background transfer
										true,		// auto open
										autoPlayIntent
									);
									 
								}
								else
								{
									Intent intent = new Intent(
								        "com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									
									intent.putExtra(
										"com.QuariRio.RadioPlayer.extra.FROM_URI",
										audio.url
									);
	
									intent.putExtra(
										"com.QuariRio.RadioPlayer.extra.AUTOPLAY",
										true
									);

									intent.putExtra(
										"com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT",
										autoPlayIntent
									);

									startService(intent);
								}
								
								getEventNameAnalytics();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
								).show();
						}
					}
					break;
				}
					
				// Plain download, limited to downloadable items that are not live. It uses the
				// bound service, or a DOWNLOAD intent with autoplay false when the service is not
				// bound.
				case 12:
				{
					// Download
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);
						
						if (audio != null)
						{
							if (audio.isDownloadable() &&
								!audio.type.isLive())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(audio.url);
								}
								else
								{
									Intent intent = new Intent(
								        "com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
									);
									
									intent.putExtra(
										"com.QuariRio.RadioPlayer.extra.FROM_URI",
										audio.url
									);
	
									intent.putExtra(
										"com.QuariRio.RadioPlayer.extra.AUTOPLAY",
										false
									);

									startService(intent);
								}
							}
						}
					}
					break;
				}
					
				// Cancelling needs the bound cache service; it returns true only when an item was
				// found.
				case 13:
				{
					// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audio = playlist.getItem(position);
						
						if (audio != null)
						{
							audioCacheService.cancelDownload(audio.url);
							return true;
						}
					}
					break;
				}
					
				// Groups 14 and 15 both play the chosen row.
				case 14:
				case 15:
					// Play track
					playTrackAt(position);
					getEventNameAnalytics();
					getActivityTitleForAnalytics();
					return true;
			
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track. Any other row just falls through as handled.
				case 16:
				{
					// Pause
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								
								Intent intent = new Intent(
                                    audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
								);
								
								startService(intent);
							
								return true;
							}
						}
					}
					break;
				}
					
				case 17:
				{
					// Stop
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								
								Intent intent = new Intent(
                                    audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
								);
								
								startService(intent);
							
								return true;
							}
						}
					}
					break;
				}
					
				// Reset stops playback if this row is the track playing now, then sets the row's
				// stored progress back to 0 through the cache service. The rows are redrawn when
				// anything changed.
				case 18:
				{
					// Reset
					if (audioService != null && playlist != null)
					{
						boolean urlsChanged = false;
						
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							
							if (audioCacheService != null)
								audioCacheService.setProgress2(playlist.getItemUrl(position), 0);
							
							urlsChanged = true;
						}
						else
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getItemUrl(position), 0);
							urlsChanged = true;
						}
						
						if (urlsChanged)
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
				}
					
				// Delete removes the cached file for the row's URL, directly when the cache
				// service is bound and by a DELETE intent otherwise.
				case 19:
				{
					// Delete cached file
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);
						
						if (audio != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audio.url);
								
								return true;
							}
							else
							{
								Intent intent = new Intent(
							        "com.QuariRio.RadioPlayer.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
								);
								
								intent.putExtra(
									"com.QuariRio.RadioPlayer.extra.FROM_URI",
									audio.url
								);

								startService(intent);
								
								return true;
							}
						}
					}
					break;
				}
				
				default:
					return super.onContextItemSelected(item);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This local copy, not the field, decides the load age below. It is true when the dialog
		// was showing or a lookup was pending at save time.
		boolean showingTrackInfo = false;
		
		super.onCreate(savedInstanceState);
		
		/*
		 * Set up audio player
		 */

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio249574_activity_title);
		
		/*
		 * Additional setup
		 */
		
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// The controls layout is inflated into the stub; setInflatedId(-1), which is
			// View.NO_ID, leaves the inflated root's id unchanged. If inflation returns nothing
			// the stub is hidden.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View b = controlsStub.inflate();
			if (b == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(Radio249574.this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(Radio249574.this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		
		if (stopButton != null)
			stopButton.setOnClickListener(Radio249574.this);

		// Only layout is set up here; the adapter is attached by refreshAdapter once a playlist
		// exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		recyclerView.setLayoutManager(layoutManager);
		
		// The app name resource is resolved once and used in share-text fallbacks.
		if (appNameResId == -1)
			appNameResId = AppTitles.getDefaultId(this);
		
		/*
		 * Restore state
		 */
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml =
				savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A lookup in flight at save time is treated like a showing dialog, so the playlist is
			// reloaded without an age limit below.
			showingTrackInfo |= (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// The control title is restored right away instead of waiting for the service.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		else
			showingTrackInfo = false;
		
		/*
		 * Did user ask to auto-play a specific track?
		 */
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read on each creation, including recreations, so a restored activity sees the same
			// AutoPlayTrack extra again.
			autoPlayTrack =
				intent.getIntExtra(
					AUTOPLAY_TRACK_KEY,
					-1
				);

			intent.getBooleanExtra(
				"fromNotification",
				false
			);
		}

        playOnLoad = false;

        // When the manager is idle, an expandable playlist is loaded from its file and arrives by
        // broadcast. Otherwise the playlist is built here from resource arrays and shown at once.
        if (!com.QuariRio.RadioPlayer.Radio249574_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
                Playlist.isExpandable(
					this,
                    R.array.Radio249574_track_types,
                    R.array.Radio249574_track_files
				);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// The age limit is 0 when track info was pending, else 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, one day.
				loadPlaylist(
					(showingTrackInfo || (pendingItem != null)) ?
						0 :
							24 * 60 * 60 * 1000
				);
			}
			else
			{
                Playlist.PlaylistBuilder b =
					new Playlist.PlaylistBuilder(this);

				b.path = "Radio249574/radio_playlist_888861_605259_249574";

				// The builder reads the parallel resource arrays of files, titles, descriptions
				// and types for the track list.
				b = b.withResources(
                        this,
                        R.array.Radio249574_track_files,
                        R.array.Radio249574_track_titles,
                        R.array.Radio249574_track_descriptions,
                        R.array.Radio249574_track_types
					);

				b.loadMode = Playlist.LoadMode.AUTOMATIC;
				b.playOrder = getPlaybackMode();
				b.repeatMode = Playlist.RepeatMode.OFF;
				// The playlist id is the activity's class name.
				b.id = this.getClass().getName();
				playlist = b.build();
				
				refreshAdapter();
			
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes the flags, but a recreated
			// activity keeps the values restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable =
                    Playlist.isExpandable(
						this,
                        R.array.Radio249574_track_types,
                        R.array.Radio249574_track_files
					);
				
				needRefreshAction = playlistExpandable;
			}
			
			// Start the refresh icon spinning while the playlist is expanding

            if (com.QuariRio.RadioPlayer.Radio249574_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		
		// Set the hardware buttons to control the device's music volume
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // Ads go into the contentAdLayout container; onDelayedAdLoad attaches them again.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Rotation is read from the default display when one is available.
		if (display != null)
			displayRotation = display.getRotation();
		
		/*
		 * Set visual defaults
		 */
		
		applyToolbarTheme(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs are created once per id and reused by later showDialog calls until
        // removeDialog discards them. onPrepareDialog fills them each time.
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog =
                    new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })

                        .create();

                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);

                dialog = progressDialog;

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and drops its item. Without a task
                        // there is nothing to stop and the dialog simply closes.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share action is always shown as an action when enabled. The refresh action is kept
		// only when needRefreshAction is set, and its item is stored for the spinner.
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner asked for before the menu existed is started now that the item is known.
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The menu is finished by the base class's three-argument overload with false as the last
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
	    super.onDelayedAdLoad();
	    
        // Ads are attached again to the same container when the delayed ad load fires.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and references dropped so late results have no pending item to
		// act on.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;
				
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Tracks whether this switch fully handled the item; when it did not, the base class gets
		// the item.
		boolean called = true;
		
		// Handle item selection
		
		switch (item.getItemId())
		{
			case R.id.share:
				{
					String announcement = "";
					String playingTitle;
					
					// While the service has a track, the share text is its now-playing text
					// (unless it is the no_track placeholder) plus the item URL when shareable.
					// Otherwise the playlist's current item is used, and the app title is the last
					// fallback.
					if (audioService != null && audioService.hasTrack())
					{
						playingTitle = audioService.getNowPlayingText();
															
						if (playingTitle != null && playingTitle.length() > 0)
						{
							String noTrackMessage =
								getString(R.string.no_track);
							
							if (!playingTitle.equals(noTrackMessage))
								announcement +=
									getString(
										R.string.listening_to,
										playingTitle
									);
						}
						
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null && audioItem.isShareable())
						{
							if (announcement.length() > 0)
								announcement += " ";
							
							announcement += audioItem.url;
						}
					}
					else
					if (playlist != null && playlist.getCurrentIndex() != -1)
						announcement =
							formatNowPlaying(playlist.getCurrentItem());
					
					if (announcement.length() == 0)
						announcement =
						getString(
							R.string.listening_to,
							AppTitles.getTitle(this, appNameResId));
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, announcement);
					startActivity(intent);
				}
				
				break;
				
			// Refresh saves scroll and playback state first, then starts a new expansion, which
			// spins the refresh icon until the result broadcast arrives.
			case R.id.refresh:
				/*
				 * Refresh.
				 * First, save position info
				 */
				
                Radio249574.this.savePlaybackState();
				
                Radio249574.this.expandPlaylist();

				getEventNameAnalytics();
				getActivityTitleForAnalytics();
			
				break;
			
			// This menu entry always just reports that there is no current track.
			case R.id.goto_current_track:
				{
                    Toast.makeText(
						this,
                        R.string.no_current_track,
						Toast.LENGTH_LONG
					).show();
					
					break;
				}
				
			case R.id.stop:
				if (audioService != null)
				{
					// Start the service
					
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);

					startService(intent);
				}
				
				break;
				
			// Repeat menu entries need a playlist; without one they go to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					called = false;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					called = false;
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					called = false;
				break;
				
			// Shuffle entries change the order without a message and still pass the item to the
			// base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				called = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				called = false;
				break;
				
			default:
				called = false;
				break;
		}
		
		if (!called)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Scroll position and playback state are saved on every pause, so refreshAdapter can
		// scroll back after a return or reload.
		Radio249574.this.savePlaybackState();
		Radio249574.this.configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			// Starts the right lookup for pendingItem each time the progress dialog is shown.
			case GETTING_TRACK_INFO_DIALOG_ID:
				final AudioItem item = pendingItem;
				
				if (item != null)
				{
					// Live streams use StreamInfoTask unless the URL equals lastBadHtml; in that
					// case the dialog opens at once with empty stream info.
					if (item.type.isLive()) 
					{
						if (Radio249574.this.isNewHtml(item.url))
						{
							pendingItem = item;

							ItemLoadListener.Callback receiver =
									new Radio249574StreamInfoCallback(this, item);
								
							StreamInfoTask task =
								new StreamInfoTask(receiver);
							
							infoTask = task;
							task.execute(item.url);
						}
						else
						{
							Radio249574.this.showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						// Items that are not live use a track-info callback: an AssetInfoTask for
						// bundled assets, and a RemoteInfoTask for other URLs.
						pendingItem = item;
						
						TrackInfoListener receiver =
								new Radio249574TrackInfoCallback(this, item);
						
						if (item.isAsset())
						{
							AssetInfoTask task =
								new AssetInfoTask(receiver);
								
							infoTask = task;
							
	                        try
							{
	                            String assetFilename = item.url;

								// Assets live under the playlist folder when one is set. For
								// example, folder "music" and url "a.mp3" open "music/a.mp3".
								String assetFolder = playlist.folder;
								if (assetFolder != null && !"".equals(assetFolder))
									assetFilename = assetFolder + '/' + assetFilename;

	                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);

	                            task.execute(afd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the lookup is abandoned and a
								// fallback runnable is posted, which fills the dialog from the
								// item itself.
								e.printStackTrace();
								infoTask = null;
                                pendingItem = null;
								
								// The dialog falls back to the item's own title and description.
								if (handler != null)
									handler.post(new Radio249574TrackInfoFallback(this, item));
								
							}
						}
						else
						{
							RemoteInfoTask task =
								new RemoteInfoTask(receiver);
								
							infoTask = task;
							task.execute(item.url);
						}
					}
				}
				else
				{
					// With no item to look up, an error runnable is posted instead.
					if (handler != null)
						handler.post(new Radio249574TrackInfoError(this));
				}
				
				break;
				
			case TRACK_INFO_DIALOG_ID:
				// Fills the dialog from the trackInfo fields each time it is shown. For artist,
				// album, year, stream status and description, the heading, divider line and text
				// are made visible only when the text is non-empty, and are hidden with GONE
				// otherwise.
				if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
						/*
                         * Title text
						 */
						
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						
                        if (titleText != null)
						{
                            String title = trackInfoTitle;
							
							// An empty or missing title shows the track_has_no_title text.
							if (title == null || title.length() == 0)
                                title = getString(R.string.track_has_no_title);
							
                            titleText.setText(title);
						}
						
						/*
                         * Artist
						 */
						
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);

							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
                                textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);

							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}
                        
						/*
                         * Album
						 */
						
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);

							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
                                textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);

							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}
                        
						/*
                         * Year
						 */
						
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);

							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
                                textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);

							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}
                        
						/*
                         * ShoutCast info
						 */
						
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);

							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
                                textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);

							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}
                        
                        /*
                         * Description text
                         */
                        
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							final String contentString;
							
							if (heading != null)
								heading.setVisibility(View.VISIBLE);

							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
                                contentString = trackInfoDescription;
								
							    textView.setText(contentString);
								textView.setVisibility(View.VISIBLE);
								
								// The scroll is posted so it runs after the new text has been
								// applied, restoring the saved offset instead of jumping to the
								// top.
								final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								
								if (scrollView != null)
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);

							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}
                    }
				}
				
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults
	)
	{
		// The request code says which ringtone type was asked for, and pendingIndex says which
		// row. Only the first grant result is checked, because a single permission was requested.
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				
				break;
				
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				
				break;
				
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every result, granted or not, and for unknown codes too.
		pendingType = -1;
		pendingIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable playlist, the manager's saved status decides: EXPANDED starts
		// a fresh expansion, and SAVED reloads the file if it is at most 86,400,000 ms (24 h) old.
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status;
			
            status = com.QuariRio.RadioPlayer.Radio249574_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
			    expandPlaylist();
			}
			else
            if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void
			onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void
			onResume()
	{
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// pendingItem is stored only while a lookup is pending, so its presence on restore means
		// one was running.
		if (pendingItem != null)
		    savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		
		savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last saved trackInfoScrollY is left unwritten.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

        // The player type is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			Intent intent = new Intent(
				START_INTENT,
				null,
				this,
				AudioService.class
			);
			
			intent.putExtra(
                "com.QuariRio.RadioPlayer.extra.PLAYER_TYPE",
                3
			);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes bindService's result, so a failed bind is retried at the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Add receiver to get broadcast notifications from AudioService
		
		if (audioServiceReceiver == null)
		{
            IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = this.new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Add receiver to get broadcast notifications from SetRingtoneService
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = this.new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		// Add receiver to get broadcast notifications from PlaylistManager

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = this.new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Controls are refreshed now in case the service is already connected.
		updateStatus();
		
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is handed to the manager for saving unless the manager is already
		// saving or expanding.
		if (playlistExpandable)
		{
			if (!com.QuariRio.RadioPlayer.Radio249574_PlaylistManager.isSavingOrExpanding(this)) 
				savePlaylist();
		}

		// The cache pass is cancelled before unbinding; its loop stops at the next cancellation
		// check.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds when a bind was requested even if it never completed, and resets both flags so
		// the next onStart binds again.
		if (serviceBound || serviceBinding)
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
		
		// View references are dropped so later updates look the views up again.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}
	
	@Override
	protected void
			onToolbarSwatchReady(int mutedColor, int buttonTextColor)
	{
		// -1 means no swatch colour, so the controls keep their background. The button text colour
		// is always passed on to the theme.
		if (mutedColor != -1)
		{
			this.toolbarColor = mutedColor;
			LinearLayout llc = (LinearLayout) findViewById(R.id.music_controls);
        	if (llc != null)
        	    llc.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTheme(buttonTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		// Every screen of this type uses the shared audio_main layout.
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Explains why system-settings write access is needed. On OK it opens the system
	 * write-settings screen for this package and waits for REQUEST_WRITE_SETTINGS in
	 * onActivityResult; declining or cancelling clears the pending request.
	 */
	private void
		requestWriteSettings(
				final int requestType,
				final int index
			)
	{
		pendingType = requestType;
		pendingIndex = index;
	
    	String alertMessage =
    		getString(R.string.write_settings_permission_request);
    	
    	showRationaleDialog(
    		alertMessage,
			new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
		                	Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                	
	                		Uri uri = Uri.parse("package:com.QuariRio.RadioPlayer");
	                	
	                		intent.setData(uri);
		                	
		                	startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
		                	
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			
			new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			}
    	);
	}
	
	private void showRationaleDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		// OK and Cancel share one listener, which tells them apart by the button code it receives.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * One Toast is reused, so a quick run of messages replaces the text shown instead of queuing
	 * separate toasts.
	 */
	private void showMessage(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast =
					Toast.makeText(
							this,
							"",
							Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and for TYPE_RINGTONE that the device has telephony. It then hands the
	 * item, its folder and the type to SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		String storage = Environment.getExternalStorageState();
		if (EXTERNAL_STORAGE_MOUNTED.equals(storage))
		{
			if (playlist != null)
			{
				AudioItem audio =
					playlist.isValidIndex(index) ?
						playlist.getItem(index) : null;
				
				if (audio != null)
				{
					if (audio.type.isLive())
					{
						Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									describeRingtoneType(ringtoneType)),
							Toast.LENGTH_LONG
						).show();
						
						return;
					}
					
					if (!isPhoneAvailable() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
						
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra(
						"com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", audio);
					
					intent.putExtra(
						"com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					
					intent.putExtra(
						"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					
					startService(intent);
				}
				else
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
			}
			else
				Toast.makeText(
					this,
                    R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
		}
		else
			Toast.makeText(
				this,
				getString(
						R.string.unable_to_set_no_external_storage,
						describeRingtoneType(ringtoneType)
				),
				Toast.LENGTH_LONG
			).show();
	}

	private void setElapsedText(String text)
	{
		// The elapsed-time view is found on first use and kept.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * Refreshes the seek bar and elapsed text from the service position, with -1 shown as "0:00".
	 * It reposts itself every 1000 ms while the service is playing, so the loop stops by itself
	 * once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void
			run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
	
					if (position != -1)
					{
	                    // Position is in the same units TimeFormatter.format takes and the seek
	                    // bar shows.
	                    seekBar.setProgress(position);
		
						setElapsedText(TimeFormatter.format(position));
					}
					else
					{
	                    seekBar.setProgress(position);
                    
						setElapsedText("0:00");
					}
                    
					if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
				}
				else
				{
					int position = audioService.getPosition();
                    
					if (position != -1)
						setElapsedText(TimeFormatter.format(position));
					else
						setElapsedText("0:00");
                    
					// Without a seek bar, the repeat is scheduled on the elapsed-time view
					// instead.
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};
	
	private void applyToolbarTheme(int color)
	{
		// -1 means derive the colour from the toolbar theme's text colour. Otherwise the given
		// colour is used as is.
		if (color == -1)
		{
			int resId =
				ThemeUtils.resolveAttr(
						this,
						R.attr.toolbar_theme
				);

			if (resId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
			accentColor = color;
		
		// toolbarTextColor starts as the accent and becomes the theme's tint of it when a toolbar
		// theme is set.
		toolbarTextColor = accentColor;
		
		int resId =
			ThemeUtils.resolveAttr(
					this,
					R.attr.toolbar_theme
			);

		if (resId != 0)
		{
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, so the accent colour replaces
		// each icon's colour while its shape is kept.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView
				.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN
        		);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView
				.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN
        		);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView
				.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN
        		);
	}

	private void setTrackTitle(String text)
	{
		// The text is recorded before the view lookup, so it survives in statusText even when no
		// view exists yet.
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Tries to play the indicated track in the playlist.
	 * 
	 * @param index zero-based index of the track
	 */
	private void playTrackAt(int index)
	{
		// The current index is set first, so the list and the service both see the chosen row.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		
		// The item comes from the adapter. Without an adapter, an item or a service nothing is
		// started, although the index is already set.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		
		if (item != null && audioService != null)
		{
			// The service takes this playlist, auto start is turned off, and the play action
			// carries the index.
			audioService.setPlaylist(playlist);
            audioService.playerType = 3;
			audioService.setAutoStart(false);
			
            // Start the service
            Intent intent = new Intent(
                audioService.getPlayAction(),
                    null,
                    Radio249574.this,
                    audioService.getClass()
            );

			intent.putExtra(
                    "com.QuariRio.RadioPlayer.extra.TRACK_INDEX",
                    index
				);

			startService(intent);
			
			// Clearing the view reference makes updateStatus set the title from the service again.
			trackTitleView = null;
			
			// If the service is not bound, the play intent is also used to bind it, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
            else
                updateStatus();
		}
	}
	
	private String describeRingtoneType(int ringtoneType)
	{
		int resId;
		
		// Maps a RingtoneManager type to its readable name; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. The template playlist goes through the manager's static shared slot and the
	 * array ids go in the intent. The spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist()
	{
		/*
		 * Expand the current playlist
		 */
		
		Intent i = new Intent(
                "com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.action.EXPAND",
			null,
			Radio249574.this.getApplicationContext(),
			Radio249574_PlaylistManager.class
		);

        // The template carries only path, modes and id; tracks come from the resource arrays named
        // in the extras.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);

		b.path = "Radio249574/radio_playlist_888861_605259_249574";
		b.loadMode = Playlist.LoadMode.AUTOMATIC;
		b.playOrder = getPlaybackMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.id = this.getClass().getName();

		Radio249574_PlaylistManager.setSharedPlaylist(b.build());

		i.putExtra(
            "com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio249574_track_files
		);

		i.putExtra(
            "com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio249574_track_titles
		);

		i.putExtra(
            "com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio249574_track_descriptions
		);

		i.putExtra(
            "com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio249574_track_types
		);

		i.putExtra(
			"com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE
		);
		
		i.putExtra(
			"com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		
		startService(i);
		
		startRefreshSpinner();
	}
	
	private void refreshAdapter()
	{
		// Without the list view there is nothing to show.
		if (recyclerView == null)
			return;		// no results - just return
		
		// The adapter is created once; later calls only swap its playlist so the list keeps its
		// scroll state.
		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter =
				new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249574);
			
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Scrolls back to the row saved by savePlaybackState, defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex =
				prefs.getInt(LIST_INDEX_KEY, 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if (playlist != null && audioService != null)
		{
            boolean playerBusy;

            // Auto-play happens only when the service is stopped, or paused on another playlist.
            // Example: a service paused on this same playlist is not restarted. The request is
            // cleared either way.
            if (autoPlayTrack >= 0)
            {
                playerBusy = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerBusy))
                {
                    // Play the selected track

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playOnLoad = false;
            }
            else
            if (playOnLoad)
            {
                playerBusy = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerBusy))
                {
                    // Play the first track
                    
                    playTrackAt(0);
                }
                
                playOnLoad = false;
            }
		}
	}
	
	private SharedPreferences getAppPreferences()
	{
		// Shared by setShuffleMode, setRepeatMode and getPlaybackMode.
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}
	
	private Playlist.PlayOrder getPlaybackMode()
	{
		// A saved name is turned into the enum with valueOf, which throws on a name that is not a
		// PlayOrder constant.
		String setting = getAppPreferences().getString(PLAYLIST_MODE, null);
		Playlist.PlayOrder mode = setting != null ? Playlist.PlayOrder.valueOf(setting) : null;

		// With nothing saved, the order comes from the playlist, then the service, then
		// SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playOrder;
			else
			if (audioService != null)
			{
				mode = audioService.getPlayOrder();
			}
			else
				mode = Playlist.PlayOrder.SEQUENTIAL;
		}
		
		return mode;
	}

	private static Playlist.RepeatMode getRepeatMode()
	{
		// Always OFF, so every playlist the manager delivers starts with repeat off.
		return Playlist.RepeatMode.OFF;
	}

	private boolean isNewHtml(String url)
	{
		// A null URL is never treated as new.
		return (url != null && !url.equals(lastBadHtml));
	}
	
	// True if the named cache file exists on disk
	private boolean isCachedFilePresent(String filename)
	{
		// The path comes from the cache service for the given name; an empty or null name, or an
		// unbound service, gives false.
		return audioCacheService != null
			&& filename != null
			&& filename.length() > 0
			&& new File(audioCacheService.getCachePath(filename)).exists();
	}
	
	private void savePlaybackState()
	{
		// Saves the first fully visible row, with -1 (no such row) stored as 0, plus the
		// playlist's playback state name and current index in the activity's private preferences.
		if (layoutManager != null)
		{
			int index = 0;
			
			// Save current scroll position
			
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == -1)
				index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt(LIST_INDEX_KEY, index);
					
					if (playlist != null)
					{
						prefsEditor.putString(
							"playerState",
							playlist.playbackState.name());
					
						prefsEditor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}
					
					prefsEditor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingPlaylist()
	{
		// True when this activity's playlist is the one the service holds; most UI updates and all
		// AudioServiceReceiver handling depend on it.
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 writing system settings needs no user grant, so this is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else		// version < Marshmallow
			return true;
	}

	private boolean
			isPhoneAvailable()
	{
		// Missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE means
		// no phone.
		boolean phoneAvailable = true;

		TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
			phoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return phoneAvailable;
	}
	
	private void startRefreshSpinner()
	{
		// Expands the refresh item's action view as the spinner. Before the menu exists, the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		// Clears any remembered request too, so a later menu build does not restart it.
		startProgressWhenReady = false;
	}
	
	/**
     * Updates time and status
	 */

    private void updateStatus()
	{
		// Acts only when the service plays this playlist. It sets the title when the view
		// reference was cleared, shows the elapsed time (or "0:00"), starts the one-second
		// progress loop while playing, and syncs the play and pause buttons.
		if (audioService != null)
		{
            if (isPlayingPlaylist())
			{
				if (audioService.hasTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(
								audioService.getNowPlayingText()
						);
					}
					
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						setElapsedText(
									TimeFormatter.format(position)
						);
					}
					else
					{
						setElapsedText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
							timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					setElapsedText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows instead of play only while the service plays this playlist; every other case
		// shows play.
		boolean playerActive = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (playerActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (playerActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void savePlaylist()
	{
		// Saving goes through the manager service, which reads the playlist from its static shared
		// slot and answers with PLAYLIST_SAVED or ERROR.
		Intent intent = new Intent(
			"com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.action.SAVE",
			null,
			this,
			Radio249574_PlaylistManager.class
		);

		intent.putExtra(
			"com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE
		);
		
		Radio249574_PlaylistManager.setSharedPlaylist(playlist);
		
		startService(intent);
	}
	
	/*
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track and playback state when it is the service's playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service already plays this playlist (matches the activity's), the new playlist
		// just replaces it. If the service plays something unrelated, nothing changes. When the
		// new playlist is the service's one, the service's current track is located in it, first
		// by the service index, then by item, then by URL.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.init();
				
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					int newIndex = servicePlaylist.getCurrentIndex();
					
					// The service index is kept only if it still points at the playing item;
					// otherwise a search runs, and -1 leaves the new playlist's index alone.
					if (newIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(newIndex),
											    audioService.getCurrentItem()))
					{
						AudioItem currentItem =
							audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
						
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
							newIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				
				// The new playlist takes the service's playback state, so the list shows playing
				// or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
	 * is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;
			
			if ("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateString;

				playbackStateString =
					intent.getStringExtra(
						"com.QuariRio.RadioPlayer.extra.STATE"
					);

				intent.getIntExtra(
					"com.QuariRio.RadioPlayer.extra.PLAYER_TYPE",
					0
				);

				// The state name is parsed with valueOf, so it must be an
				// AudioService.PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(playbackStateString))
				{
					// Stopped resets the bar and time, shows play, stops the blink with the time
					// left visible, and blanks the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar =
								(SeekBar) findViewById(R.id.seekbar);
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setElapsedText("0:00");
						
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						
						break;
						
					// Preparing shows the new title and the pause button, and resets progress
					// while the track loads.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						
						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setElapsedText("0:00");
						
						break;
						
					case Playing:
						updateStatus();
						
						updatePlayPauseButtons(true);

						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						
						break;
						
					// Paused shows play and blinks the elapsed time until another state stops the
					// blinker.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						
						break;
				}

				// Rows are redrawn after any state change so their status follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				if ("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The new position defaults to 0 when the extra is missing.
					int position =
						intent.getIntExtra(
                                "com.QuariRio.RadioPlayer.extra.SEEK_POSITION",
							0
						);
					
                    seekBar.setProgress(position);
					setElapsedText(
						TimeFormatter.format(position)
					);
				}
				else
				{
					int position =
						intent.getIntExtra(
                                "com.QuariRio.RadioPlayer.extra.SEEK_POSITION",
							0
						);
					
					setElapsedText(
						TimeFormatter.format(position)
					);
				}
			}
			else
				if ("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra(
					"com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT"
				);
				
				// An empty text becomes no_track. While stopped, a real title already shown is
				// blanked instead of being replaced.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				if (audioService != null)
				{
					AudioService.PlaybackState state =
						audioService.getState();
					
					if (state == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				
				setTrackTitle(nowPlaying);
			}
			else
				if ("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update on a track change
			}
			else
				if ("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title only when the broadcast carries one.
				String message =
					intent.getStringExtra(
						"com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE"
					);
				
				if (message != null)
					setTrackTitle(message);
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
	 * Background pass over the playlist that reconciles each item's cache entry with the files on
	 * disk and with the player. doInBackground returns whether any entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Radio249574 activity;
		
		@Override
		protected final Boolean
				doInBackground(
					Object... params
				)
		{
			boolean changed = false;
			
			Playlist playlist = activity.playlist;
			// No playlist or no cache service means nothing to check.
			if (playlist == null || activity.audioCacheService == null)
			{
				if (playlist != null)
				{
					AudioCacheService cache = activity.audioCacheService;
				}
				
				return new Boolean(changed);
			}

			boolean storageAvailable = NetworkState.isStorageAvailable();
			boolean online = NetworkState.isConnected();
			
			if (activity.audioService != null)
			{
				// playingItem is the service's current item only when it plays this playlist, and
				// AudioItem.empty() otherwise.
				boolean playlistsMatch =
					playlist.isSameAs(activity.audioService.getPlaylist());

				AudioItem playingItem =
					playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int count = playlist.size();
				// The loop checks isCancelled on every item, so onStop can end it early.
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = playlist.getItem(i);
					
					if (item == null)
						continue;

					String url = item.url;
					
					boolean currentlyPlaying = item.isSameAs(playingItem);
                    
					if (activity.audioCacheService.isDownloaded(url))
					{
						CacheItem cacheItem =
							activity.audioCacheService.getCacheItem(url);
                        
						// A saved entry is kept only while storage is available and its file exists. Otherwise
						// the saved mark is removed.
						if (cacheItem.saved)
						{
							boolean urlIsFile = storageAvailable && activity.isCachedFilePresent(cacheItem.path);
							
							if (!urlIsFile)
							{
								activity.audioCacheService.setSaved(url, false);
								changed = true;
							}
						}
						else
						if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean urlIsFile = storageAvailable && activity.isCachedFilePresent(cacheItem.path);
							
							if (urlIsFile)
								activity.audioCacheService.setSaved(url, true);
							else
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							
							changed = true;
						}
						
						CacheItem.CacheState state =
							cacheItem.state;
						
						// While online, queued downloadable items that are not live are started.
						if (online && state == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLive())
							{
								activity.audioCacheService.downloadFile(item.url);
							}
						}
						else
						if (state == CacheItem.CacheState.PLAYING ||
							state == CacheItem.CacheState.STREAMING)
						{
							if (!playlistsMatch || !currentlyPlaying)
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					
					// The item playing now gets STREAMING, PLAYING or PAUSED from the service's
					// state.
					if (playlistsMatch && currentlyPlaying)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
							else
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							
							changed = true;
						}
						else
						if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else
			{
				/*
				 * Always check individual tracks in cache, even if
				 * action isn't being performed on this playlist
				 */

				int count = playlist.size();
				// Without a service, only the file checks on saved and downloaded entries run.
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = playlist.getItem(i);
					
					if (item == null)
						continue;

					String url = item.url;

					if (activity.audioCacheService.isDownloaded(url))
					{
						CacheItem cacheItem =
							activity.audioCacheService.getCacheItem(url);
                        
						if (cacheItem.saved)
						{
							boolean urlIsFile = storageAvailable && activity.isCachedFilePresent(cacheItem.path);
							
							if (!urlIsFile)
							{
								activity.audioCacheService.setSaved(url, false);
								changed = true;
							}
						}
						else
						if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean urlIsFile = storageAvailable && activity.isCachedFilePresent(cacheItem.path);
							
							if (urlIsFile)
								activity.audioCacheService.setSaved(url, true);
							else
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							
							changed = true;
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void
				onCancelled()
		{
		}
		
		@Override
		protected final void
				onPostExecute(Boolean result)
		{
			Boolean modifiedBoolean = result;

			// The list is redrawn only for a pass that completed and changed something.
			if (!isCancelled() && modifiedBoolean)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results: adopting a loaded or expanded playlist, falling back
	 * to expansion when nothing could be loaded, and stopping the spinner after an expansion ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void
				onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistWasPlaying = false;
				
				// The service counts as playing this playlist when it has none or an equivalent
				// one. Example: a service with no playlist gives true, so the new playlist is
				// handed to it below.
				if (audioService != null)
					if (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))
						playlistWasPlaying = true;
					else
						playlistWasPlaying = false;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getPlaybackMode();

                Playlist pParam = com.QuariRio.RadioPlayer.Radio249574_PlaylistManager
                        .getSharedPlaylist();
				
				// The loaded playlist gets repeat OFF and the saved play order, is synced with the
				// service, is shown, and is saved back through the manager.
				if (pParam != null)
				{
					playlist = pParam;
					
					/*
					 * Set repeat mode to last-saved value
					 */
					
					playlist.repeatMode = repeatMode;
					
					/*
					 * Set shuffle mode to last-saved value
					 */
					
					playlist.playOrder = playOrder;
                    
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					savePlaylist();
					
					if (audioService != null && playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateStatus();

					// A paused player of the new playlist resumes the blinking time display.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else
			if ("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else
				if ("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist was expanded
				
				boolean playlistWasPlaying = false;
				
				if (audioService != null)
					if (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))
						playlistWasPlaying = true;
					else
						playlistWasPlaying = false;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getPlaybackMode();
				
				Playlist newPlaylist =
					com.QuariRio.RadioPlayer.Radio249574_PlaylistManager.getSharedPlaylist();
				
				// The spinner stops even when no expanded playlist was delivered.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					
					/*
					 * Set repeat mode to last-saved value
					 */
					
					playlist.repeatMode = repeatMode;
					
					/*
					 * Set shuffle mode to last-saved value
					 */
					
					playlist.playOrder = playOrder;
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					if (audioService != null && playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshSpinner();
			}
			else
				if ("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist was saved
			}
			else
                if ("com.QuariRio.RadioPlayer.Radio249574.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString =
					intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
				
				PlaylistStatus status;
				
				if (statusString != null)
				{
					// The status name is parsed with valueOf, so it must be a PlaylistStatus
					// constant name. Only ERROR_EXPANDING needs action, to stop the spinner.
					status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void
				onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Neither result is reported to the user
			if ("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
