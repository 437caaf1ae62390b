/*
 * Drives AudioService directly under Robolectric: each test hands it start-command intents, runs
 * the main looper so posted work finishes, then checks its state, current track, foreground
 * notification and the local broadcasts it sent. setUp gives three urls fake media (an hour-long
 * stream and two one-second tracks), creates the service with a three-track playlist, and records
 * every state, now-playing and error broadcast in a list shared by the helpers. The repeat checks
 * move the looper's clock past a track's length so the track ends on its own.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String STREAM = "http://localhost:8765/stream";
	private static final String[] FILES = {STREAM, "http://localhost:8765/a.wav", "http://localhost:8765/b.wav"};

	private AudioService service;
	private Playlist playlist;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// Clears the support library's static LocalBroadcastManager, so receivers left by earlier
		// tests are dropped and the broadcasts list sees only this test's intents.
		Host.resetLocalBroadcasts();
		// What the station urls hold: a live stream and two one-second tracks.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[2]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only create() runs here; commands reach the service later through send, which calls
		// onStartCommand itself.
		service = Robolectric.buildService(AudioService.class).create().get();
		// The four arrays are parallel, index by index: url, title, description and track type;
		// index 0 is the stream, typed "stream", which the first test expects to make isStreaming
		// true.
		playlist = new Playlist.PlaylistBuilder("Radio249558", "Radio249558/radio_playlist")
				.addTracks(FILES, new String[] {"Live", "Track A", "Track B"}, new String[] {"", "", ""},
						new String[] {"stream", "remote", "remote"}).build();
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// An intent matches a filter only if the filter lists every category the intent names, so
		// the default category is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * An index of -1 leaves out the track-index extra, for pause, stop, next and previous; the
	 * start id is always 1. Idling the main looper afterwards delivers the queued local broadcasts
	 * and any posted player work before the caller asserts.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		if (index != -1) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Scans the whole list and overwrites on each match, so the latest broadcast with that action
	 * wins; returns null when none was sent or the extra is absent.
	 */
	private String last(String action, String extra) {
		String value = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				value = intent.getStringExtra(extra);
			}
		}
		return value;
	}

	@Test
	public void playReachesPlayingWithTitleAndNotification() {
		send(service.getPlayAction(), 0);

		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(service.isStreaming());
		assertEquals("Playing", last(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
		assertEquals("Live", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Live", notification.extras.getString(Notification.EXTRA_TITLE));
		// Besides the title, the notification must carry four actions.
		assertEquals(4, notification.actions.length);

		// Stopping also clears the position to -1.
		send(service.getStopAction(), -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void controlsFollowRepeatAndPlayOrder() {
		send(service.getPlayAction(), 1);
		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		// While paused, the notification's second action reads "Play".
		assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());
		send(service.getPlayAction(), 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		// From index 1, Next gives 2 (Track B) and Previous gives 1; two more Previous steps go 1
		// to 0, then wrap from 0 to the last index, 2.
		send(service.getNextAction(), -1);
		assertEquals("Track B", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		assertEquals("Track A", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());

		// The last track ends: repeat one plays it again, repeat all goes round, repeat off stops.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Track B lasts 1000 ms, so 1100 ms of looper time lets it reach its end; with repeat one
		// the index stays 2 and playback continues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With repeat all, the end of the last track goes round to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		// Track 2 is started again so the repeat-off case also begins at the last track, whose end
		// then stops playback.
		send(service.getPlayAction(), 2);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void playOfAListNotHeldLoadsItThenPlays() {
		// With no playlist held, the play intent names the list id, the index and a pending intent
		// that loads the list; the test expects the service to start that load.
		service.setPlaylist(null);
		Intent load = Radio249558_PlaylistManager.createLoadIntent(service, "Radio249558_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio249558")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// Started services queue on the application; the loop skips others until one equals the
		// load intent under filterEquals (action, data, type, component, categories, not extras),
		// or ends at null, which fails the assertion.
		Intent started = shadowOf(service.getApplication()).getNextStartedService();
		while (started != null && !load.filterEquals(started)) {
			started = shadowOf(service.getApplication()).getNextStartedService();
		}
		assertNotNull(started);

		// The test reports the loaded playlist itself instead of running the manager; the service
		// should then play the requested index 2, Track B.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Track B", service.getCurrentItem().title);
	}

	@Test
	public void failedOpenReportsTheError() {
		// Opening track 1's source now throws in the shadow player, so play should end stopped
		// with the open-failure string in an error broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("unreachable"));
		send(service.getPlayAction(), 1);

		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(service.getString(R.string.error_audio_open_failure),
				last(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
	}
}
