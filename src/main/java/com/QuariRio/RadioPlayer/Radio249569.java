/*
 * Shows a radio playlist in a list with play, pause and stop controls, while playback runs in a
 * bound AudioService and per-track download state lives in a bound AudioCacheService. The playlist
 * is either built straight from resource arrays or, when those arrays make it expandable, loaded,
 * expanded and saved by the playlist manager service, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes that, so service calls are guarded by null or bound checks. The row context menu routes
 * track info, sharing, downloads and ringtone setting through permission checks and helper
 * services.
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
 * Acts as its own click listener for the control buttons and, through refreshAdapter, as the
 * item-click and context-menu listener of the list adapter, so row taps reach onItemClick and row
 * menus reach onCreateContextMenu and onContextItemSelected.
 */
public class Radio249569 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker sSharedHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set only from the binder in onServiceConnected and cleared in onDestroy; most methods check
	 * it for null because the binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the cache service is bound or a bind has succeeded in starting: onStart stores
	 * the result of bindService here, so a second onStart does not bind again.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private Radio249569.SetRingtoneReceiver setRingtoneReceiver;
	private Radio249569.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop; its loop checks
	 * isCancelled on every track.
	 */
	private Radio249569.CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	/**
	 * This field and the trackInfo strings below hold what dialog 2 shows; onPrepareDialog reads
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending behind progress dialog 3; it is saved under
	 * GettingTrackInfo so a recreated activity knows a lookup was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URL compared by isDifferentFromLastHtml; when a live item's URL equals it, the stream
	 * lookup is skipped and empty info is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource arrays describe a playlist the manager service must expand; it decides
	 * the load path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are ready, in
	 * refreshAdapter or onServiceConnected.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should run while the refresh menu item does not exist
	 * yet; onCreateOptionsMenu starts it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh action stays in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private ServiceHolder cacheTaskRef;
	/**
	 * -1 means not chosen yet; onCreate replaces it with the default from AppTitles, and it
	 * selects the app title used in fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Ringtone request being worked on, -1 when none: 1 ringtone, 2 notification sound, 3 alarm.
	 * It doubles as the permission request code so onRequestPermissionsResult can tell the three
	 * apart.
	 */
	private int pendingPermissionType = -1;
	/**
	 * List index of the track the pending ringtone request is for, -1 when none.
	 */
	private int pendingItemIndex = -1;
	/**
	 * One Toast is reused so a new message replaces the text of the one already on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColors; primaryColor is the tint applied to the controls.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
	 * bindService is called, so onStart and playTrack do not bind twice while the connection is
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the row context menu
	 * and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareButtonVisible = true;
	private TextView currentTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * Blink phase of the time text; each blinkRunner tick flips it.
	 */
	private boolean textBlinkOn = false;
	/**
	 * Created with the activity, so runnables posted here run on the thread that created the
	 * activity, where dialogs may be shown.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotationValue = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
	 * refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Connection to AudioService; the binder hands over the service through its reference, and
	 * connecting reconciles this activity's playlist with the one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateControls();
			Playlist servicePlaylist;
			// If the service is paused on this playlist, the time text starts blinking at once, as
			// the Paused broadcast would do.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// When the service already holds a non-empty playlist that is the same as ours, the
			// service's copy is adopted so both sides share one current index and state; when it
			// holds none or an empty one, ours is handed over instead.
			if(playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit auto-play index takes priority over the pending flag, and each is
				// cleared after use so a later reconnect does not restart playback.
				if(autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; the cache file is opened and the saved state requested
	 * before the sync task starts, so the task checks tracks against loaded cache records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio249569_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio249569.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheTaskRef = null;
		}
	};
	/**
	 * Each run flips the time text between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
	 * view's space, so the controls do not shift while it blinks.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeText != null) {
				TextView view;
				int visible;
				if(textBlinkOn) {
					view = currentTimeText;
					visible = 0;
				} else {
					view = currentTimeText;
					visible = 4;
				}

				view.setVisibility(visible);
				textBlinkOn = !textBlinkOn;
			}

		}
	});
	/**
	 * Polls the service position once a second: each run schedules the next only while the service
	 * is playing, so polling stops by itself on pause or stop, and updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				int progress;
				if(seekBar != null) {
					progress = audioService.getPosition();
					// A position of -1 means the service has none, and the text falls back to
					// 0:00.
					if(progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					progress = audioService.getPosition();
					if(progress != -1) {
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						currentTimeText.postDelayed(progressUpdater, 1000L);
					}

				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title with artist, album and year in brackets, joined by
	 * commas and skipping empty parts, plus the URL when the item is shareable. Example: title
	 * Song, artist A, year 1999 and no album give Song (A, 1999). With no title only the URL is
	 * used, and a null item yields empty text; either way the result goes through the listening_to
	 * format.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		String separator;
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				label104: {
					boolean hasArtist;
					if(artist != null && artist.length() > 0) {
						hasArtist = true;
					} else {
						hasArtist = false;
					}

					boolean hasAlbum;
					if(album != null && album.length() > 0) {
						hasAlbum = true;
					} else {
						hasAlbum = false;
					}

					boolean hasYear;
					if(year != null && year.length() > 0) {
						hasYear = true;
					} else {
						hasYear = false;
					}

					if(hasArtist || hasAlbum || hasYear) {
						separator = title + " (";
						StringBuilder builder;
						if(hasArtist) {
							separator = separator + artist;
							if(hasAlbum) {
								separator = separator + ", " + album;
							}

							if(hasYear) {
								builder = new StringBuilder();
								separator = builder.append(separator).append(", ").append(year).toString();
							}
						} else if(hasAlbum) {
							separator = separator + album;
							if(hasYear) {
								builder = new StringBuilder();
								separator = builder.append(separator).append(", ").append(year).toString();
							}
						} else if(hasYear) {
							builder = new StringBuilder();
							separator = builder.append(separator).append(year).toString();
						}

						separator = separator + ")";
						break label104;
					}

					separator = title;
				}

				// For a shareable item a space separates the text from the URL, giving for example
				// Song (A, 1999) followed by the item URL.
				if(item.isShareable()) {
					if(separator.length() > 0) {
						text = separator + " ";
					}

					text = text + item.url;
				} else {
					text = separator;
				}
			} else {
				separator = item.url;
				if(separator != null && separator.length() > 0) {
					text = item.url;
				}
			}
		}

		return this.getString(R.string.listening_to, new Object[]{text});
	}

	/**
	 * Second step of setting a sound, after write-settings access: it needs
	 * WRITE_EXTERNAL_STORAGE. The pending fields are stored first so the permission callback can
	 * finish the job later.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		this.pendingPermissionType = ringtoneType;
		this.pendingItemIndex = itemIndex;
		// Any result other than 0, PERMISSION_GRANTED, means the permission is missing.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// When the system asks for an explanation, a confirm dialog comes first; OK (-1)
				// requests the permission with the type as request code, while Cancel (-2) or
				// dismissing clears the pending request.
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case -1:
							ActivityCompat.requestPermissions(Radio249569.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
							break;
						case -2:
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			}
		} else {
			// Permission already granted: the menu type is mapped to the ringtone type, with alarm
			// 3 becoming 4, and the pending state is cleared because nothing waits on a callback.
			switch(ringtoneType) {
			case 1:
				this.setRingtone(itemIndex, 1);
				break;
			case 2:
				this.setRingtone(itemIndex, 2);
				break;
			case 3:
				this.setRingtone(itemIndex, 4);
			}

			this.pendingPermissionType = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the age
	 * limit; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.action.LOAD", null, this, Radio249569_PlaylistManager.class);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249569_playlist.json");
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Ends a track-info lookup: the task and pending item are cleared first so a later cancel
	 * cannot act on a finished lookup, then the dialog work is posted to mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if(this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					String desc = "";
					// Progress dialog 3 is removed rather than dismissed, so it is built fresh
					// next time and its onPrepareDialog starts a new lookup.
					removeDialog(3);
					// Stream data is used only when present and not the empty marker; then the
					// song title goes under the item title after a blank line, and the description
					// lists status, current and unique listeners, peak, maximum and bitrate, one
					// per line.
					if(result != null && result != StreamInfo.empty()) {
						String lineBr = System.getProperty("line.separator");
						if(result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBr + lineBr + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						desc = getString(result.online != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline) + lineBr + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineBr + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineBr + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineBr + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = desc;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Scroll resets to the top for a new lookup; only a restored dialog keeps its
					// saved position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.url);
				}
			});
		}

	}

	/**
	 * Sets the play order on our playlist and on the service's playlist, which may be a separate
	 * object, and stores its name under PLAYLIST_MODE, which currentShuffleMode reads before
	 * anything else. A null or empty message shows no toast, as the options menu path does.
	 */
	private void setShuffleMode(Playlist.PlayOrder order, String message) {
		if(this.playlist != null) {
			this.playlist.playOrder = order;
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.playOrder = order;
		}

		SharedPreferences prefs = this.getPlayerPreferences();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("PLAYLIST_MODE", order.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Applies the repeat mode through the service and on our playlist, stores its name under
	 * REPEAT_MODE and shows the message when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getPlayerPreferences();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument: -1 for OK, -2
	 * for Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows one of play and pause: pause only when showControls is true and the service is on this
	 * playlist, play otherwise. The button views are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean showControls) {
		boolean isPlaying = showControls && this.isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	// True when the cache service holds a local file for the given path that still exists.
	private boolean isCachedFile(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; a null URL counts as not
	 * different.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app may not change system settings: the pending
	 * request is stored, and OK opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult picks up.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		this.pendingPermissionType = ringtoneType;
		this.pendingItemIndex = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.QuariRio.RadioPlayer"));
					Radio249569.this.startActivityForResult(intent, 50);
					break;
				case -2:
				default:
					Radio249569.this.pendingPermissionType = -1;
					Radio249569.this.pendingItemIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Hands the new playlist to the service, keeping the current track and playback state when both describe the same list.
	private void labelPlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.init();
				// Index reconciliation runs only when the service's playlist differs from our
				// current one; if it is not even the same list as the new one, the service keeps
				// its playlist untouched.
				if(!servicePlaylist.matches(this.playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's current index is kept when it still points at the item the
					// service is playing; otherwise that item is looked up in the new list, first
					// as an item and then by URL. Example: if the playing URL sits at position 4
					// of the new list, index 4 becomes current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list inherits the service's playback state so the list rows show the
				// real state.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}

	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Tints the play, pause and stop icons and the title and time text. A color of -1 means take
	 * the text color of the toolbar theme; if that theme attribute is missing, primaryColor keeps
	 * its earlier value. secondaryColor starts equal to primaryColor and becomes the theme's tint
	 * for it when the theme exists.
	 */
	private void applyToolbarColors(int color) {
		int toolbarThemeId;
		if(color == -1) {
			toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				this.primaryColor = color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
		}

		ImageView indicator = (ImageView)this.findViewById(R.id.play);
		if(indicator != null) {
			indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView)this.findViewById(R.id.pause);
		if(indicator != null) {
			indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if(titleText != null) {
			titleText.setTextColor(this.primaryColor);
		}

		TextView timeText = (TextView)this.findViewById(R.id.time_current);
		if(timeText != null) {
			timeText.setTextColor(this.primaryColor);
		}

		indicator = (ImageView)this.findViewById(R.id.stop);
		if(indicator != null) {
			indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones (type 1), that the device has telephony; each failure
	 * shows a long toast and stops. Otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if(item != null) {
					if(item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The view is looked up on first use, and nothing happens if the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if(this.currentTimeText == null) {
			this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}

	}

	/**
	 * Plays the track at selectedIndex: the playlist cursor moves, the item comes from the
	 * adapter, and only when both item and service exist is the playlist handed to the service and
	 * a play intent with TRACK_INDEX sent.
	 */
	private void playTrack(int selectedIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(selectedIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(selectedIndex);
		}

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", selectedIndex);
			this.startService(intent);
			// Clearing the title view makes the next updateControls fetch the new now-playing
			// text, since it sets the title only when this reference is null.
			this.trackTitleText = null;
			// If the connection is not up yet, the same play intent is used to bind, and the
			// connection callback then refreshes the controls.
			if(!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateControls();
			}
		}

	}

	/**
	 * statusText mirrors what is shown, so it survives recreation and the receivers can compare it
	 * with the no_track text.
	 */
	private void setTrackTitle(String status) {
		this.statusText = status;
		if(this.trackTitleText == null) {
			this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleText != null) {
			this.trackTitleText.setText(status);
		}

	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; 3 and any other value throw, so
	 * callers must map the alarm menu type 3 to 4 first.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int rsrcId;
		switch(ringtoneType) {
		case 1:
			rsrcId = R.string.ringtone;
			break;
		case 2:
			rsrcId = R.string.notification_sound;
			break;
		case 3:
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case 4:
			rsrcId = R.string.alarm_sound;
		}

		return this.getString(rsrcId);
	}

	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A template with
	 * the same path, the current play order, repeat off and this class name as id is registered
	 * first, since the intent carries only resource ids; the result is saved after expanding and
	 * the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio249569_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio249569/radio_playlist_888861_605259_249569";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = this.currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio249569_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249569_track_files);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249569_track_titles);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249569_track_descriptions);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249569_track_types);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249569_playlist.json");
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * row that savePlaybackState stored.
	 */
	private void refreshAdapter() {
		if(this.recyclerView != null) {
			if(this.recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio249569);
				this.recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter dataSetChanged = (AudioListAdapter)this.recyclerView.getAdapter();
				if(dataSetChanged != null) {
					dataSetChanged.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(0);
			if(prefs != null) {
				int lastListIndex = prefs.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(lastListIndex);
				}
			}

			// Auto-play starts only when it would not cut in: the service must be stopped,
			// preparing, or paused on another playlist. Example: paused on this same playlist,
			// nothing plays. The requested index is consumed either way.
			if(this.playlist != null && this.audioService != null) {
				boolean sameAs;
				if(this.autoPlayTrackIndex >= 0) {
					sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPreparing() || this.audioService.isPaused() && !sameAs) {
						this.playTrack(this.autoPlayTrackIndex);
					}

					this.autoPlayTrackIndex = -1;
				} else {
					// With no index and no pending flag there is nothing to start, so the method
					// returns early.
					if(!this.autoPlayPending) {
						return;
					}

					sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPreparing() || this.audioService.isPaused() && !sameAs) {
						this.playTrack(0);
					}
				}

				this.autoPlayPending = false;
			}

		}
	}

	/**
	 * Player settings live in their own named file, apart from the activity-private preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The order is taken from the stored setting, then from this playlist, then from the service,
	 * and is SEQUENTIAL when none is available.
	 */
	private Playlist.PlayOrder currentShuffleMode() {
		String stored = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.PlayOrder order = stored != null? Playlist.PlayOrder.valueOf(stored): null;
		if(order == null) {
			if(this.playlist != null) {
				order = this.playlist.playOrder;
			} else if(this.audioService != null) {
				order = this.audioService.getPlayOrder();
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible (-1), plus the playback
	 * state and current track, in the activity-private preferences; refreshAdapter scrolls back to
	 * that row.
	 */
	private void savePlaybackState() {
		if(this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if(prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null) {
					ed.putInt("listIndex", listIndex);
					if(this.playlist != null) {
						ed.putString("playerState", this.playlist.playbackState.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}

		}
	}

	/**
	 * True only when the service exists, we have a playlist and it is the same list the service
	 * holds; most UI updates driven by the service depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * From API 23 changing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier versions always pass.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23? Settings.System.canWrite(this): true;
	}

	/**
	 * A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager counts as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
		return manager == null || manager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise the request is
	 * remembered in refreshSpinning for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean needsStart = false;
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			needsStart = true;
		}

		this.refreshSpinning = needsStart;
	}

	private void stopRefreshSpinner() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinning = false;
	}

	/**
	 * Refreshes title, time and buttons only when the service is on this playlist. The title is
	 * set only when its view reference was cleared, and progress polling restarts when the service
	 * is playing.
	 */
	private void updateControls() {
		if(this.audioService != null && this.isPlayingThisPlaylist()) {
			int position;
			if(this.audioService.hasTrack()) {
				if(this.trackTitleText == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				position = this.audioService.getPosition();
				if(position == -1) {
					this.setCurrentTimeText("0:00");
				} else {
					this.setCurrentTimeText(TimeFormatter.format(position));
				}

				if(this.audioService.isPlaying() && this.currentTimeText != null) {
					this.currentTimeText.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setCurrentTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * The playlist is registered with the manager before the SAVE intent, which carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.action.SAVE", null, this, Radio249569_PlaylistManager.class);
		intent.putExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.FILENAME", "Radio249569_playlist.json");
		Radio249569_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int clickedItemIndex) {
		if(clickedItemIndex >= 0) {
			this.playTrack(clickedItemIndex);
			Radio249569.analyticsEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int selectedItemIndex) {
		if(this.playlist != null && this.playlist.isValidIndex(selectedItemIndex)) {
			AudioItem item = this.playlist.getItem(selectedItemIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedItemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone entry needs telephony as well as the flag, the same check setRingtone
			// makes again.
			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, selectedItemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationSoundEnabled) {
				menu.add(2, selectedItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmSoundEnabled) {
				menu.add(3, selectedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, selectedItemIndex, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio249569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean handleCustomColor = false;
		return handleCustomColor;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is decided by the shared static helper with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sSharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. If access is now granted and a request is
	 * pending, it moves on to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
					this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingItemIndex);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and indicators by view id; transport actions reach the service
	 * as intents.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			Intent intent;
			// Play hands our playlist to the service first, then asks it to play the playlist's
			// current index, or 0 with no playlist.
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex(): 0);
					intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					Radio249569.analyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.prev) {
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter1 = this.recyclerView.getAdapter();
					if(adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
				// toast naming the new state.
				if(this.currentShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// The repeat cycle starts from the playlist's current mode: off, one track, all
				// tracks, then off again.
				Playlist.RepeatMode repeatMode = this.playlist != null? this.playlist.repeatMode: Playlist.RepeatMode.OFF;
				switch(repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}
		}

	}

	/**
	 * Decodes a row menu choice from the group id (action) and item id (row index), as built in
	 * onCreateContextMenu. An item id of -1 goes to the base class. Handled groups that find
	 * nothing to do still return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AudioItem ai;
		if(id != -1) {
			int groupId = item.getGroupId();
			if(groupId != 6) {
				Intent intent;
				PendingIntent autoPlayIntent;
				label141:
				switch(groupId) {
				// Sound entries first need write-settings access, then storage permission; both
				// steps keep the request in the pending fields.
				case 1:
					if(this.ringtoneEnabled) {
						if(this.canWriteSettings()) {
							this.setRingtoneWithPermission(1, id);
							return true;
						}

						this.requestWriteSettingsPermission(1, id);
						return true;
					}
					break;
				case 2:
					if(this.notificationSoundEnabled) {
						if(this.canWriteSettings()) {
							this.setRingtoneWithPermission(2, id);
							return true;
						}

						this.requestWriteSettingsPermission(2, id);
						return true;
					}
					break;
				case 3:
					if(this.alarmSoundEnabled) {
						if(this.canWriteSettings()) {
							this.setRingtoneWithPermission(3, id);
							return true;
						}

						this.requestWriteSettingsPermission(3, id);
						return true;
					}
					break;
				// Share sends plain text with the item's listening text, or the app title if that
				// text is empty; a missing playlist or item only shows a toast.
				case 4:
					if(this.shareEnabled) {
						Intent shareIntent = null;
						if(this.playlist != null) {
							AudioItem sharedItem = this.playlist.getItem(id);
							String shareText;
							if(sharedItem != null) {
								String listeningText = this.buildListeningText(sharedItem);
								if(listeningText.length() == 0) {
									shareText = this.getString(R.string.listening_to, new Object[]{AppTitles.getTitle(this, this.themeColor)});
								} else {
									shareText = listeningText;
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					switch(groupId) {
					// Downloads the item and plays it when done: a play intent for this row and
					// playlist, carrying a PendingIntent that reloads the playlist file, is
					// wrapped in a PendingIntent the cache service fires later. Live or
					// non-downloadable items are skipped.
					case 11:
						if(this.playlist != null) {
							ai = this.playlist.getItem(id);
							if(ai != null && ai.isDownloadable() && !ai.type.isLive()) {
								// Fresh request codes from IdGenerator keep each PendingIntent
								// distinct from earlier ones built from equal intents.
								int autoPlayId = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String intentString = ai.title;
								intent = new Intent("com.QuariRio.RadioPlayer.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.TRACK_INDEX", id);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
								if(currentPlaylist != null) {
									intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_MANAGER_PREFIX", Radio249569_PlaylistManager.getActionPrefix());
								if(intentString != null && !intentString.isEmpty()) {
									intent.putExtra("com.QuariRio.RadioPlayer.extra.TITLE", intentString);
								}

								Intent loadIntent = Radio249569_PlaylistManager.createLoadIntent(this, "Radio249569_playlist.json");
								PendingIntent loadPi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYLIST_LOAD_INTENT", loadPi);
								autoPlayIntent = PendingIntent.getService(this, autoPlayId, intent, 0);
								if(autoPlayIntent != null) {
									// With the cache service bound it is called directly;
									// otherwise the download goes to AudioCacheService as an
									// intent with the same URL and auto-play intent.
									if(this.audioCacheService != null) {
										this.audioCacheService.download(ai.url, false, true, autoPlayIntent);
										break;
									}

									intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", ai.url);
									intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", true);
									intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY_INTENT", autoPlayIntent);
									this.startService(intent);
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break label141;
					// Downloads without auto-play, again directly or by intent depending on
					// whether the cache service is bound.
					case 12:
						if(this.playlist != null) {
							ai = this.playlist.getItem(id);
							if(ai != null && ai.isDownloadable() && !ai.type.isLive()) {
								if(this.audioCacheService != null) {
									this.audioCacheService.downloadFile(ai.url);
									return true;
								}

								intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", ai.url);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.AUTOPLAY", false);
								this.startService(intent);
								return true;
							}
						}
						break label141;
					// Cancelling needs the bound cache service; without it nothing happens.
					case 13:
						if(this.playlist != null && this.audioCacheService != null) {
							ai = this.playlist.getItem(id);
							if(ai != null) {
								this.audioCacheService.cancelDownload(ai.url);
								return true;
							}
						}
						break label141;
					case 14:
					case 15:
						this.playTrack(id);
						break;
					// Pause here and stop in the next group apply only when the service plays this
					// playlist and the row is its current item.
					case 16:
						if(this.audioService != null && this.playlist != null) {
							boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
							boolean isSelectable = false;
							if(isSame) {
								isSelectable = this.playlist.isCurrentIndex(id);
							}

							if(isSame && isSelectable) {
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
								this.startService(pauseIntent);
								return true;
							}
						}
						break label141;
					case 17:
						if(this.audioService != null && this.playlist != null) {
							boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
							boolean isSelectable = false;
							if(isSame) {
								isSelectable = this.playlist.isCurrentIndex(id);
							}

							if(isSame && isSelectable) {
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
								this.startService(stopIntent);
								return true;
							}
						}
						break label141;
					// Resets the row's stored progress to 0; if it is the playing item, playback
					// stops first. The list is redrawn when anything changed.
					case 18:
						if(this.audioService != null && this.playlist != null) {
							boolean changed = false;
							boolean isCurrent = false;
							if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
								isCurrent = true;
							}

							if(isCurrent) {
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								this.audioService.stopPlayback();
								if(this.audioCacheService != null) {
									this.audioCacheService.setProgress2(this.playlist.getItemUrl(id), 0);
								}

								changed = true;
							} else if(this.audioCacheService != null) {
								this.audioCacheService.setProgress2(this.playlist.getItemUrl(id), 0);
								changed = true;
							}

							if(changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break label141;
					// Deletes the cached file directly or, when the cache service is unbound,
					// through a DELETE intent.
					case 19:
						if(this.playlist != null) {
							ai = this.playlist.getItem(id);
							if(ai != null) {
								if(this.audioCacheService != null) {
									this.audioCacheService.deleteCached(ai.url);
									return true;
								}

								intent = new Intent("com.QuariRio.RadioPlayer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariRio.RadioPlayer.extra.FROM_URI", ai.url);
								this.startService(intent);
								return true;
							}
						}
						break label141;
					default:
						return super.onContextItemSelected(item);
					}

					// Groups 11 once a download is requested, 14 and 15 land here after their
					// action.
					Radio249569.analyticsEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
			} else if(this.playlist != null) {
				ai = this.playlist.getItem(id);
				if(ai != null) {
					ai.type.isLive();
					this.pendingTrackItem = ai;
					this.showDialog(3);
				}
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up controls, list and restored state, then gets the playlist either through the manager
	 * or by building it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio249569_activity_title);
		// The controls stub is inflated with the radio layout; setInflatedId(-1) gives the
		// inflated view no new id, and if inflation returns nothing the stub is hidden (8, GONE).
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if(stub.inflate() == null) {
				stub.setVisibility(8);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if(this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}

		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.themeColor == -1) {
			this.themeColor = AppTitles.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores dialog and refresh state; a pending lookup also counts as showing track info
		// for the load below.
		if(savedInstanceState != null) {
			boolean trackItem = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackItem;
			gettingTrackInfo = trackItem;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// A new request starts only when the manager is not already loading or expanding.
		// Expandable playlists load the saved file with a limit of 86,400,000 ms, that is 24
		// hours, or 0 while track info is being restored; others are built from the resource
		// arrays.
		if(!Radio249569_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249569_track_types, R.array.Radio249569_track_files);
			if(this.playlistExpandable) {
				this.needsRefresh = true;
				long maxAge = 86400000L;
				if(this.showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio249569/radio_playlist_888861_605259_249569";
				builder = builder.withResources(this, R.array.Radio249569_track_files, R.array.Radio249569_track_titles, R.array.Radio249569_track_descriptions, R.array.Radio249569_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playOrder = this.currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshAdapter();
			}

		} else {
			// A load is already running: on a fresh start expandability is computed here, since no
			// saved state holds it, and the spinner resumes if the manager is expanding.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249569_track_types, R.array.Radio249569_track_files);
				this.needsRefresh = this.playlistExpandable;
			}

			if(Radio249569_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}

		}

		// Volume keys control stream 3, the music stream.
		this.setVolumeControlStream(3);
		AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if(defaultDisplay != null) {
			this.displayRotationValue = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarColors take the toolbar theme's text color.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info around an inflated view kept in trackInfoView so onPrepareDialog
	 * and onSaveInstanceState can reach it; closing it clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}

				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item shows as an action (2, SHOW_AS_ACTION_ALWAYS) only when shareButtonVisible,
	 * else it is removed. The refresh item is kept only when needsRefresh, and a spinner requested
	 * before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem;
		if(this.shareButtonVisible) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(2);
				if(shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needsRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshSpinning) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup so it cannot report to a destroyed activity and drops the service
	 * reference; unbinding already happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options menu items; shuffle items leave handled false so the base class also gets
	 * them, and repeat items do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.PlayOrder playOrder;
		Playlist.RepeatMode repeatMode;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			playOrder = Playlist.PlayOrder.SEQUENTIAL;
			this.setShuffleMode(playOrder, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			playOrder = Playlist.PlayOrder.SHUFFLE;
			this.setShuffleMode(playOrder, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// Refresh saves the scroll position first, so refreshAdapter can restore it after the
		// expanded list arrives.
		case R.id.refresh:
			this.savePlaybackState();
			this.expandPlaylist();
			Radio249569.analyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}

			handled = true;
			break;
		// Share text comes from the service's now-playing text when it has a track, skipping the
		// no_track placeholder, with the current item's URL when shareable; otherwise from our
		// playlist's current item; and finally from the app title.
		case R.id.share:
			String shareText = "";
			if(this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && currentItem.isShareable()) {
					if(shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + currentItem.url;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.buildListeningText(this.playlist.getCurrentItem());
			}

			if(shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, new Object[]{AppTitles.getTitle(this, this.themeColor)});
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			handled = true;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				handled = true;
			} else {
				handled = false;
			}
		}

		return handled;
	}

	/**
	 * Saves list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the stored fields: the title falls back to track_has_no_title, and
	 * each section's heading, line and text show only when its field is non-empty. Dialog 3 starts
	 * the lookup that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String desc;
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					desc = this.trackInfoTitle;
					label65: {
						if(desc != null) {
							desc = this.trackInfoTitle;
							if(desc.length() > 0) {
								desc = this.trackInfoTitle;
								break label65;
							}
						}

						desc = this.getString(R.string.track_has_no_title);
					}

					titleView.setText(desc);
				}

				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if(artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if(artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if(artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if(artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if(albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if(albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}

					if(albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if(albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if(yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if(yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if(yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if(yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastHeading = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcast != null) {
						shoutcast.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastHeading != null) {
						shoutcastHeading.setText(this.trackInfoShoutcast);
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if(descriptionTextView != null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scrolling is posted so it runs after the dialog's views are laid out
							// and the restored offset has content to scroll over.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if(descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Live items query stream info unless their URL equals lastBadHtml, in which case
			// empty info shows at once. Non-live items read tags from an asset, under the playlist
			// folder when one is set, or from the remote URL.
			final AudioItem item = this.pendingTrackItem;
			if(item != null) {
				if(item.type.isLive()) {
					if(this.isDifferentFromLastHtml(item.url)) {
						this.pendingTrackItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new ShowTrackInfoCallback(this, item));
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.url});
					} else {
						this.showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					TrackInfoListener infoListener = new TrackInfoLoadedListener(this, item);
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						this.trackInfoTask = assetTask;

						try {
							String uri = item.url;
							desc = this.playlist != null? this.playlist.folder: null;
							if(desc != null && !"".equals(desc)) {
								uri = desc + "/" + uri;
							}

							AssetFileDescriptor fd = this.getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch(IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if(this.mainHandler != null) {
								this.mainHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
						this.trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.url});
					}
				}
			} else if(this.mainHandler != null) {
				this.mainHandler.post(new UnableToGetTrackInfoRunnable(this));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the pending types 1, 2 and 3, with 3 mapped to alarm type 4. A grant is a
	 * first result of 0, PERMISSION_GRANTED; an empty result array counts as denied. The pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted;
		switch(requestCode) {
		case 1:
			permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
			if(permissionGranted) {
				this.setRingtone(this.pendingItemIndex, 1);
			}
			break;
		case 2:
			permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
			if(permissionGranted) {
				this.setRingtone(this.pendingItemIndex, 2);
			}
			break;
		case 3:
			permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
			if(permissionGranted) {
				this.setRingtone(this.pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists the manager's last status decides the step: EXPANDED expands again,
	 * SAVED reloads the file with the 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio249569_PlaylistManager.readStatus(this);
			if(status != PlaylistStatus.EXPANDED) {
				if(status == PlaylistStatus.SAVED) {
					this.loadPlaylist(86400000L);
				}
			} else {
				this.expandPlaylist();
			}
		}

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
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The scroll position is read from the live dialog view at
	 * save time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds AudioService with the START action and player type 3 unless bound or already
	 * requested, binds the cache service, registers the three local receivers once each and
	 * refreshes the controls; onStop undoes the bindings and receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.QuariRio.RadioPlayer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!this.cacheServiceBound) {
			// Storing the bindService result keeps a failed bind from counting as bound.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED");
			filter.addAction("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED");
			filter.addAction("com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED");
			filter.addAction("com.QuariRio.RadioPlayer.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.QuariRio.RadioPlayer.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task, unbinds both services, unregisters the receivers and clears cached views.
	 * Clearing serviceBindRequested lets the next onStart bind again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Radio249569_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if(this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if(this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cleared so the next updateControls and Stopped broadcast look the views up again.
		this.trackTitleText = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	/**
	 * bgColor -1 means no swatch color, so the controls' background is left alone; fgColor goes to
	 * applyToolbarColors, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if(bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.QuariRio.RadioPlayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.QuariRio.RadioPlayer.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Reacts to playlist manager broadcasts: installs loaded or expanded playlists, falls back to
	 * expanding when loading fails, and stops the spinner when expanding ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ready;
			Playlist.RepeatMode repeatMode;
			Playlist.PlayOrder playOrder;
			Playlist loadedPlaylist;
			String statusString;
			PlaylistStatus status;
			if("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// ready is computed before the playlist is replaced: the service gets the new list
				// directly only if it holds none or holds the old one.
				ready = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					ready = true;
				}

				repeatMode = Playlist.RepeatMode.OFF;
				playOrder = Radio249569.this.currentShuffleMode();
				loadedPlaylist = Radio249569_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					// A loaded list gets repeat off and the current play order, is reconciled with
					// the service, shown, and saved back.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					labelPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if(ready) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateControls();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if("com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				ready = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					ready = true;
				}

				repeatMode = Playlist.RepeatMode.OFF;
				playOrder = Radio249569.this.currentShuffleMode();
				loadedPlaylist = Radio249569_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					labelPlaylist(playlist);
					refreshAdapter();
					if(ready) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if(!"com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.QuariRio.RadioPlayer.Radio249569.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusString = intent.getStringExtra("com.QuariRio.RadioPlayer.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Follows AudioService broadcasts, ignoring all of them unless the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Radio249569.this.isPlayingThisPlaylist()) {
				return;
			}

			if("com.QuariRio.RadioPlayer.broadcast.STATE_CHANGED".equals(action)) {
				String stringState = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.STATE");
				intent.getIntExtra("com.QuariRio.RadioPlayer.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(stringState)) {
				// Preparing shows the new title and the pause button, stops blinking and resets
				// time and seek bar.
				case Preparing:
					if(Radio249569.this.audioService != null) {
						Radio249569.this.setTrackTitle(Radio249569.this.audioService.getNowPlayingText());
					}

					Radio249569.this.updatePlayPauseButtons(true);
					if(blinkRunner != null && currentTimeText != null) {
						blinkRunner.stop();
						currentTimeText.setVisibility(View.VISIBLE);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					Radio249569.this.setCurrentTimeText("0:00");
					break;
				// Stopped resets time and seek bar, shows play, and clears the title unless it
				// already reads no_track.
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar)Radio249569.this.findViewById(R.id.seekbar);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					Radio249569.this.setCurrentTimeText("0:00");
					Radio249569.this.updatePlayPauseButtons(false);
					if(blinkRunner != null && currentTimeText != null) {
						blinkRunner.stop();
						currentTimeText.setVisibility(View.VISIBLE);
					}

					if(statusText != null && !statusText.equals(Radio249569.this.getString(R.string.no_track))) {
						Radio249569.this.setTrackTitle("");
					}
					break;
				// Playing refreshes the controls, which restarts progress polling, and stops any
				// blinking.
				case Playing:
					updateControls();
					Radio249569.this.updatePlayPauseButtons(true);
					if(blinkRunner != null && currentTimeText != null) {
						blinkRunner.stop();
						currentTimeText.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows play and makes the time text blink.
				case Paused:
					Radio249569.this.updatePlayPauseButtons(false);
					if(blinkRunner != null) {
						blinkRunner.start();
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after each state change so their indicators match.
				RecyclerView.Adapter adapter = Radio249569.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int seekPosition;
				if("com.QuariRio.RadioPlayer.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						Radio249569.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekPosition = intent.getIntExtra("com.QuariRio.RadioPlayer.extra.SEEK_POSITION", 0);
						Radio249569.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if("com.QuariRio.RadioPlayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes no_track; while stopped, a real text is
					// blanked unless the title already reads no_track.
					String nowPlayingText = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.NOW_PLAYING_TEXT");
					if(nowPlayingText != null && nowPlayingText.length() != 0) {
						if(Radio249569.this.audioService != null && Radio249569.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio249569.this.statusText != null && !Radio249569.this.statusText.equals(Radio249569.this.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = Radio249569.this.getString(R.string.no_track);
					}

					Radio249569.this.setTrackTitle(nowPlayingText);
				} else if(!"com.QuariRio.RadioPlayer.broadcast.TRACK_CHANGED".equals(action)) {
					if("com.QuariRio.RadioPlayer.broadcast.ERROR".equals(action)) {
						String error = intent.getStringExtra("com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE");
						if(error != null) {
							Radio249569.this.setTrackTitle(error);
						}
					}
				}
			}

		}
	}

	/**
	 * Background pass over the playlist that brings cache records in line with files on storage
	 * and with what the service plays. It is cancelled in onStop, and onPostExecute redraws the
	 * list only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio249569 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if(playlist != null && this.activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isConnected();
				if(this.activity.audioService != null) {
					boolean samePlaylist = playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem item = samePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
					int size = playlist.size();
					CacheItem cacheItem = null;

					// isCancelled is checked on every item so the cancel from onStop ends the loop
					// early.
					for(int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem playlistItem = playlist.getItem(i);
						if(playlistItem != null) {
							String url = playlistItem.url;
							boolean isCurrent = playlistItem.isSameAs(item);
							if(this.activity.audioCacheService.isDownloaded(url)) {
								cacheItem = this.activity.audioCacheService.getCacheItem(url);
								// An item marked as saved stays saved only while storage is available and
								// while its local file still exists. Otherwise the saved flag is
								// cleared.
								if(cacheItem.saved) {
									if(!storageAvailable || !this.activity.isCachedFile(cacheItem.path)) {
										this.activity.audioCacheService.setSaved(url, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageAvailable && this.activity.isCachedFile(cacheItem.path)) {
										this.activity.audioCacheService.setSaved(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState dlState = cacheItem.state;
								// Queued items start downloading when online, unless live or not
								// downloadable. Items marked PLAYING or STREAMING that are not the
								// service's current item become STOPPED; when the service plays
								// another playlist, that applies to all of them.
								if(online && dlState == CacheItem.CacheState.QUEUED) {
									if(playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
										this.activity.audioCacheService.downloadFile(playlistItem.url);
									}
								} else if((dlState == CacheItem.CacheState.PLAYING || dlState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(samePlaylist && isCurrent) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file check runs; playback states are left
					// as they are.
					int size = playlist.size();

					for(int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem playlistItem = playlist.getItem(i);
						if(playlistItem != null) {
							String url = playlistItem.url;
							if(this.activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								if(cacheItem.saved) {
									if(!(storageAvailable && this.activity.isCachedFile(cacheItem.path))) {
										this.activity.audioCacheService.setSaved(url, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageAvailable && this.activity.isCachedFile(cacheItem.path)) {
										this.activity.audioCacheService.setSaved(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if(playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when the task was not cancelled and a record changed.
			Boolean changed = (Boolean)result;
			if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
