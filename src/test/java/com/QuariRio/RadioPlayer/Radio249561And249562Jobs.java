/*
 * Runs one station screen through its user-facing jobs under Robolectric against a station server
 * shared by the whole test class. Before each test, open builds the screen through an
 * ActivityController and waits for the playlist to be expanded and saved. The tests then click,
 * pick menu items and show dialogs, and assert on views, toasts, preferences, files and the
 * services reached through Host. Subclasses supply the screen class, station number and launcher
 * row, plus the three hooks into the screen's playlist status and pending track-info item. The
 * controller is kept so the last test can take the same screen through a lifecycle round trip.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * Station screens 61 and 62's jobs, one test class each, through the real screen, its services and
 * the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Radio249561And249562Jobs<A extends AndromoActivity & View.OnClickListener
		& AudioListAdapter.ItemClickListener & AudioListAdapter.ContextMenuListener> {
	private static StationServer server;
	private Host host;
	/**
	 * Kept beyond open so a test can drive the screen's lifecycle later, as the download test
	 * does.
	 */
	private ActivityController<A> controller;
	private A screen;
	private final Class<A> type;
	private final int station;
	private final int launcherRow;

	protected Radio249561And249562Jobs(Class<A> type, int station, int launcherRow) {
		this.type = type;
		this.station = station;
		this.launcherRow = launcherRow;
	}

	/** The status that the screen's playlist manager keeps. */
	abstract PlaylistStatus playlistStatus(A screen);

	/** The item whose track info the screen looks up next. */
	abstract AudioItem pendingItem(A screen);

	abstract void setPendingItem(A screen, AudioItem item);

	@BeforeClass
	public static void startStation() throws IOException {
		// Each Jobs class starts its own server on this same port before its first test and closes
		// it after its last.
		server = StationServer.start(8765);
	}

	@AfterClass
	public static void stopStation() {
		server.close();
	}

	@Before
	public void open() {
		host = new Host(RuntimeEnvironment.getApplication());
		// setup() brings the screen to resumed and visible, so it starts loading its list before
		// the 1500 ms wait below.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		// no saved list yet: the manager expands the .pls or .m3u from the station and saves the list
		host.waitFor(1500);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The 500 ms wait gives the screen and AudioService time to react before the caller asserts.
	 */
	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.waitFor(500);
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.waitFor(500);
	}

	/**
	 * Reads the AudioItem at a list position straight from the RecyclerView's adapter.
	 */
	private AudioItem row(int position) {
		return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/**
	 * Reads text from the latest dialog only, so an earlier dialog still open is not searched.
	 */
	private String trackInfo(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void theLauncherOpensItAndUpReturns() {
		// A separate launcher instance: only the intent it starts is checked, while title and Up
		// are checked on the screen from open.
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView stations = (ListView) launcher.findViewById(android.R.id.list);
		stations.performItemClick(stations.getChildAt(launcherRow), launcherRow, launcherRow);
		assertEquals(type.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		assertEquals("Radio " + station, screen.getTitle().toString());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void showsItsPlaylistWithItsListFileExpandedAndSaved() {
		// Four rows after expansion; row 1 came from the list file and is a STREAM at the server's
		// /stream.
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(server.url("/stream"), row(1).url);
		assertEquals(AudioItem.Type.STREAM, row(1).type);
		assertEquals(PlaylistStatus.SAVED, playlistStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").exists());
	}

	@Test
	public void playsPausesStepsAndStops() {
		tap(R.id.play);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Playback starts at index 0, whose shown title contains "Live " and the station number,
		// e.g. "Live 249561".
		assertTrue(text(R.id.track_title).contains("Live " + station));

		tap(R.id.pause);
		AudioService service = host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// next then prev move the playlist index from 0 to 1 and back.
		tap(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		tap(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void repeatAndShuffleAreKeptInPreferences() {
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		android.content.SharedPreferences prefs = screen.getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", 0);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);

		// the indicators move on from the current modes
		tap(R.id.indicator_repeat);
		// Starting from ALL_TRACKS, the repeat indicator turns repeat off, toasts that and writes
		// OFF.
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// Nothing was played in this test, so the menu item only shows the no-current-track toast.
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheCurrentTrack() {
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Live " + station + " " + server.url("/stream")));
	}

	@Test
	public void refreshExpandsAgain() {
		// Deleting the file first makes its reappearance after refresh prove a fresh save.
		new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").delete();
		menu(R.id.refresh);
		assertEquals(PlaylistStatus.SAVED, playlistStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").exists());
	}

	@Test
	public void showsTrackInfoOfTheStreamAndOfAFile() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, 0);
		screen.onContextItemSelected(menu.findItem(0));
		assertEquals(screen.getString(R.string.getting_track_info), shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		host.waitFor(1500);
		// After 1500 ms the info dialog's shoutcast text begins with the online status string.
		assertTrue(trackInfo(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		// Row 3 is planted directly; its info dialog title must be "Asset " plus the station
		// number.
		setPendingItem(screen, row(3));
		screen.showDialog(3);
		host.waitFor(1000);
		assertEquals("Asset " + station, trackInfo(R.id.title_text));
	}

	@Test
	public void trackInfoFallsBackOrFails() {
		// an asset that cannot be opened: the item's own title and description
		setPendingItem(screen, new AudioItem("Missing", "Not bundled", "missing.wav", AudioItem.Type.ASSET));
		// The asset cannot be opened, so the dialog shows the item's own title and the pending
		// item is cleared.
		screen.showDialog(3);
		host.waitFor(300);
		assertEquals("Missing", trackInfo(R.id.title_text));
		assertNull(pendingItem(screen));

		// nothing to look up: the failure is told
		screen.showDialog(3);
		// Nothing is pending now, so the lookup fails and a toast reports it.
		host.waitFor(300);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRowMenuSharesAndOffersNoSoundSetting() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Row 2 offers exactly two items; the second by order shares the row's title and the
		// /tone.wav URL.
		screen.onCreateContextMenu(menu, 2);
		assertEquals(2, menu.size());
		screen.onContextItemSelected(menu.getItem(1));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone " + station + " " + server.url("/tone.wav")));
	}

	@Test
	public void aDownloadedTrackKeepsItsMarkOnMobileDataWhenTheScreenReturns() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Downloads the tone through AudioCacheService directly rather than through a row menu,
		// then waits for it to be marked saved.
		cache.download(server.url("/tone.wav"), false, true, null);
		host.waitFor(1000);
		assertTrue(cache.getCacheItem(server.url("/tone.wav")).saved);
		// Takes the same screen instance through pause, stop, restart, start and resume, as when
		// the user leaves and comes back; the saved flag must survive that round trip.
		controller.pause().stop().restart().start().resume();
		host.waitFor(1000);
		assertTrue(cache.getCacheItem(server.url("/tone.wav")).saved);
	}
}
