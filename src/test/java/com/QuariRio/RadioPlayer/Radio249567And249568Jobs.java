/*
 * Runs one set of Robolectric tests against a station screen type chosen by a subclass. The
 * subclass also gives the station number, the launcher row, the string id of the expected title
 * and access to the playlist status and pending track-info item. A static StationServer on port
 * 8765 serves the .m3u playlist, the stream and the bundled tone for all tests in a class. Before
 * each test, open() builds the screen and waits for the list to be expanded and saved. After each
 * test, close() destroys the screen so its receivers do not carry over. The helpers click views or
 * menu items and wait, and they read rows, context menus and dialog fields so the tests can check
 * playback, sharing, refresh, track info and caching.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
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

/**
 * Station screens 67 and 68's jobs, one test class each, through the real screen, its services and
 * the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Radio249567And249568Jobs<A extends AndromoActivity & View.OnClickListener
		& AudioListAdapter.ItemClickListener & AudioListAdapter.ContextMenuListener> {
	private static StationServer server;
	private Host host;
	/**
	 * Held so that close() and the lifecycle tests can move the screen through pause, stop,
	 * restart and destroy.
	 */
	private ActivityController<A> controller;
	private A screen;
	private final Class<A> type;
	private final int station;
	private final int launcherRow;
	private final int titleId;

	/**
	 * titleId is a string resource, for example R.string.Radio249567_activity_title; the title
	 * test compares it with the screen's title instead of a built string.
	 */
	protected Radio249567And249568Jobs(Class<A> type, int station, int launcherRow, int titleId) {
		this.type = type;
		this.station = station;
		this.launcherRow = launcherRow;
		this.titleId = titleId;
	}

	/** The status that the screen's playlist manager keeps. */
	abstract PlaylistStatus playlistStatus(A screen);

	/** The item whose track info the screen looks up next. */
	abstract AudioItem pendingItem(A screen);

	@BeforeClass
	public static void startStation() throws IOException {
		server = StationServer.start(8765);
	}

	@AfterClass
	public static void stopStation() {
		server.close();
	}

	@Before
	public void open() {
		host = new Host(RuntimeEnvironment.getApplication());
		// setup() leaves the screen resumed, and its playlist manager starts reading the station's
		// .m3u.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		// no saved list yet: the manager expands the .m3u from the station and saves the list
		host.waitFor(1500);
	}

	@After
	public void close() {
		// the screen's receivers leave the local broadcast manager, which outlives a test
		controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Waits 500 ms after each click so that service calls and UI updates have happened before the
	 * checks.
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
	 * The adapter gives the row count and the AudioItem at each position without any layout.
	 */
	private AudioListAdapter rows() {
		return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** The row's context menu as the screen builds it. */
	private Menu contextMenu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, row);
		return menu;
	}

	/** Picks the row's track info item and waits for the lookup. */
	private Dialog trackInfo(int row) {
		// Item 0 of a row's context menu is the track-info entry; after 1.5 s the latest dialog
		// should be the result and not the progress dialog.
		screen.onContextItemSelected(contextMenu(row).getItem(0));
		host.waitFor(1500);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * A field that the dialog hides reads as "", so tests can assert that a part is absent by
	 * comparing with "".
	 */
	private static String field(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void theLauncherOpensItAndUpReturns() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView stations = (ListView) launcher.findViewById(android.R.id.list);
		// Clicks the launcher row for this station; only the class named in the started intent is
		// checked.
		stations.performItemClick(stations.getChildAt(launcherRow), launcherRow, launcherRow);
		assertEquals(type.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		assertEquals(screen.getString(titleId), screen.getTitle().toString());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsItsPlaylistWithTheM3uExpandedAndSaved() {
		// The saved list has four rows; row 1 comes from expanding the .m3u and points at the
		// server's stream.
		assertEquals(4, rows().getItemCount());
		AudioItem expanded = (AudioItem) rows().getItem(1);
		assertEquals("http://localhost:8765/stream", expanded.url);
		assertEquals(AudioItem.Type.STREAM, expanded.type);
		assertEquals(PlaylistStatus.SAVED, playlistStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").exists());
	}

	@Test
	public void playsPausesStepsAndStops() {
		tap(R.id.play);
		AudioService service = host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// For station 249567 the first row's title is "Live 249567", and after next it is
		// "Playlist 249567".
		assertEquals("Live " + station, text(R.id.track_title));

		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While paused, the elapsed-time view is hidden once 500 ms of main-looper time has
		// passed.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility()); // blinks

		tap(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Playlist " + station, text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void onReturnTheRowsShowTheCachedState() {
		// Plays row 2, then takes the screen through a full stop and return, so the rows are bound
		// again from the state the service holds.
		screen.onItemClick(2);
		host.waitFor(500);
		controller.pause().stop().restart().start().resume();
		host.waitFor(1000);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The RecyclerView only creates row views after measure and layout; a 480 by 800 area is
		// enough for findViewByPosition(2) to return a view.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		TextView state = (TextView) list.getLayoutManager().findViewByPosition(2).findViewById(R.id.row_state);
		assertEquals(screen.getString(R.string.row_playing), state.getText().toString());
	}

	@Test
	public void repeatAndShuffleAreKeptInPreferences() {
		// The menus set ALL_TRACKS and SHUFFLE, so the repeat indicator then moves to off and the
		// shuffle indicator turns shuffle off.
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		android.content.SharedPreferences prefs = screen.getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", 0);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		tap(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatIsPlayingAndARow() {
		tap(R.id.play);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Live " + station) + " http://localhost:8765/stream",
				share.getStringExtra(Intent.EXTRA_TEXT));

		Menu rowMenu = contextMenu(2);
		// Item 1 of row 2's menu is share; for the row, the whole title-and-url text is passed
		// into the format string.
		assertEquals(2, rowMenu.size()); // track info and share; this station sets no sounds
		screen.onContextItemSelected(rowMenu.getItem(1));
		assertEquals(screen.getString(R.string.listening_to, "Tone " + station + " http://localhost:8765/tone.wav"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesAgain() {
		new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").delete();
		// The refresh item's action view is expanded while the playlist is reloaded and collapsed
		// once it is saved; the test checks both states around the 1.5 s wait.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded()); // spins
		host.waitFor(1500);
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, playlistStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").exists());
		assertEquals(4, rows().getItemCount());
	}

	@Test
	public void trackInfoOfAStreamShowsTheStationStatus() {
		screen.onContextItemSelected(contextMenu(0).getItem(0));
		// A progress dialog comes first; the result dialog replaces it after the wait.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // getting track info
		host.waitFor(1500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(field(dialog, R.id.title_text).startsWith("Live " + station));
		String status = field(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		// The station reports a bitrate of 64, which is formatted through the metadata_bitrate
		// string and must appear in the status line.
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
		assertEquals("The station's live stream", field(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsAndFallsBackOrFails() {
		// Row 3 is the bundled asset. Its tags give the title, the station status line is hidden,
		// and the description comes from the row.
		Dialog dialog = trackInfo(3);
		assertEquals("Asset " + station, field(dialog, R.id.title_text));
		assertEquals("", field(dialog, R.id.shoutcast_text));
		assertEquals("A file bundled with the app", field(dialog, R.id.description_text));

		// an asset that cannot be opened: the dialog falls back to the row's own title
		((AudioItem) rows().getItem(3)).url = "gone.wav";
		ShadowDialog.reset();
		dialog = trackInfo(3);
		assertEquals("Asset " + station, field(dialog, R.id.title_text));
		// The screen clears the pending item once the lookup has finished, even when it fell back.
		assertNull(pendingItem(screen));

		// the progress dialog with no row to look up: a failure toast
		screen.showDialog(3);
		host.waitFor(100);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadedTrackKeepsItsMarkOnMobileDataWhenTheScreenReturns() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Downloads the tone and marks it saved; the lifecycle round trip then checks that the
		// mark is still in the cache.
		cache.download("http://localhost:8765/tone.wav", false, true, null);
		host.waitFor(1000);
		assertTrue(cache.getCacheItem("http://localhost:8765/tone.wav").saved);
		controller.pause().stop().restart().start().resume();
		host.waitFor(1000);
		assertTrue(cache.getCacheItem("http://localhost:8765/tone.wav").saved);
	}
}
