/*
 * Runs one set of Robolectric tests against a station screen type chosen by a subclass. The
 * subclass gives the station number, the launcher row and accessors for the playlist status and
 * the pending track-info item. A static StationServer on port 8765 serves the list file, the
 * stream and the tone for all tests in a class. Instead of fixed sleeps, the slow steps poll
 * through waitUntil until a condition holds. These steps are saving the playlist, starting
 * playback and showing the track-info result, and each stops after about 10 s. The tap and menu
 * helpers still wait a fixed 500 ms after each click.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
 * Station screens 69 and 70's jobs, one test class each, through the real screen, its services and
 * the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Radio249569And249570Jobs<A extends AndromoActivity & View.OnClickListener
		& AudioListAdapter.ItemClickListener & AudioListAdapter.ContextMenuListener> {
	/**
	 * One server per test class, started before the first test and closed after the last; rows and
	 * share texts are compared with its url(...) values.
	 */
	private static StationServer server;
	private Host host;
	private ActivityController<A> controller;
	private A screen;
	private final Class<A> type;
	private final int station;
	private final int launcherRow;

	/**
	 * station is the full number, for example 249569, used in titles, row texts and the
	 * "Radio249569_playlist.json" file name; launcherRow is the screen's position in the launcher
	 * list.
	 */
	protected Radio249569And249570Jobs(Class<A> type, int station, int launcherRow) {
		this.type = type;
		this.station = station;
		this.launcherRow = launcherRow;
	}

	/** The status that the screen's playlist manager keeps. */
	abstract PlaylistStatus playlistStatus(A screen);

	/** The item whose track info the screen looks up next. */
	abstract AudioItem pendingItem(A screen);

	/**
	 * Lets a test set the item that showDialog(3) looks up, or leave none to reach the failure
	 * toast.
	 */
	abstract void setPendingItem(A screen, AudioItem item);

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
		// setup() leaves the screen resumed, and its playlist manager has begun fetching and
		// expanding the station's list file.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		// no saved list yet: the manager expands the .pls or .m3u from the station and saves the list
		waitUntilSaved();
	}

	/** Pumps the host until the condition holds (about 10 s at most). */
	private void waitUntil(BooleanSupplier condition) {
		// Checks first and then waits 100 ms at a time, for at most 100 rounds. If the condition
		// never holds, it returns quietly and the assertion that follows fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			host.waitFor(100);
		}
	}

	private void waitUntilSaved() {
		File saved = new File(screen.getFilesDir(), "Radio" + station + "_playlist.json");
		// Both must hold: the file on disk and the manager's status, because one can be in place
		// before the other.
		waitUntil(() -> saved.exists() && playlistStatus(screen) == PlaylistStatus.SAVED);
	}

	private void waitForTrackInfo() {
		// The imported AlertDialog is the support-library class, so the platform ProgressDialog
		// shown during the lookup does not match. The wait ends only when the result dialog is the
		// latest.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.waitFor(500);
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.waitFor(500);
	}

	/**
	 * Reads the adapter's data directly, so no layout is needed.
	 */
	private AudioItem row(int position) {
		return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	private String trackInfo(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void theLauncherOpensItAndUpReturns() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView stations = (ListView) launcher.findViewById(android.R.id.list);
		// Passes a null view, so the click relies only on position and id, for example row 6 for
		// station 249564.
		stations.performItemClick(null, launcherRow, launcherRow);
		assertEquals(type.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		assertEquals("Radio " + station, screen.getTitle().toString());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Up starts the launcher and also finishes this screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void showsItsPlaylistWithItsListFileExpandedAndSaved() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals(server.url("/stream"), row(1).url);
		assertEquals(AudioItem.Type.STREAM, row(1).type);
		assertEquals(PlaylistStatus.SAVED, playlistStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").exists());
		// Measure and layout make the RecyclerView create its row views, so child 0 has a title
		// view to read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("Live " + station, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void playsPausesStepsAndStops() {
		tap(R.id.play);
		// Playback starts asynchronously, so the test waits for the service to report playing
		// before checking the buttons.
		waitUntil(() -> host.service(AudioService.class).isPlaying());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(text(R.id.track_title).contains("Live " + station));

		tap(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		AudioService service = host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		// While paused, the elapsed-time view is hidden once 500 ms of main-looper time has
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// next and prev move the service's playlist index from 0 to 1 and back.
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
		// The menus set ALL_TRACKS and SHUFFLE. Tapping the repeat indicator then moves ALL_TRACKS
		// to "OFF" in the preferences, and tapping the shuffle indicator turns shuffle off.
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		android.content.SharedPreferences prefs = screen.getSharedPreferences("com.QuariRio.RadioPlayer.AudioActivity", 0);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);

		// the indicators move on from the current modes
		tap(R.id.indicator_repeat);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatIsPlaying() {
		tap(R.id.play);
		waitUntil(() -> host.service(AudioService.class).isPlaying());
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Only the ending is checked: a space and the stream url.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + server.url("/stream")));
	}

	@Test
	public void refreshExpandsAndSavesAgain() {
		new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").delete();
		// The saved file was deleted, so refresh must expand the list file again before
		// waitUntilSaved returns.
		menu(R.id.refresh);
		waitUntilSaved();
		assertEquals(PlaylistStatus.SAVED, playlistStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Radio" + station + "_playlist.json").exists());
	}

	@Test
	public void showsTrackInfoOfTheStreamAndOfAFile() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, 0);
		// Item 0 of row 0's context menu first shows the progress dialog with the "getting track
		// info" message.
		screen.onContextItemSelected(menu.findItem(0));
		assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitForTrackInfo();
		assertTrue(trackInfo(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		// Row 3 is the bundled asset, whose dialog shows "Asset 249569" and its description for
		// station 249569.
		setPendingItem(screen, row(3));
		screen.showDialog(3);
		waitForTrackInfo();
		assertEquals("Asset " + station, trackInfo(R.id.title_text));
		assertEquals("A file bundled with the app", trackInfo(R.id.description_text));
	}

	@Test
	public void trackInfoFallsBackOrFails() {
		// an asset that cannot be opened: the item's own title and description
		setPendingItem(screen, new AudioItem("Missing", "Not bundled", "missing.wav", AudioItem.Type.ASSET));
		// The asset cannot be opened, so the dialog falls back to the item's title "Missing", and
		// the pending item is cleared afterwards.
		screen.showDialog(3);
		host.waitFor(300);
		assertEquals("Missing", trackInfo(R.id.title_text));
		assertNull(pendingItem(screen));

		// nothing to look up: the failure is told
		screen.showDialog(3);
		host.waitFor(300);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRowMenuSharesAndOffersNoSoundSetting() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, 2);
		// track info and share: the ringtone, notification and alarm entries are off in this screen
		assertEquals(2, menu.size());
		// Item 1 is share; for station 249569 the text formats "Tone 249569 " followed by the tone
		// url.
		screen.onContextItemSelected(menu.getItem(1));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, "Tone " + station + " " + server.url("/tone.wav")), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aDownloadedTrackKeepsItsMarkOnMobileDataWhenTheScreenReturns() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Downloads the tone and marks it saved; after the lifecycle round trip below, the cache
		// entry must still be marked saved.
		cache.download(server.url("/tone.wav"), false, true, null);
		host.waitFor(1000);
		assertTrue(cache.getCacheItem(server.url("/tone.wav")).saved);
		controller.pause().stop().restart().start().resume();
		host.waitFor(1000);
		assertTrue(cache.getCacheItem(server.url("/tone.wav")).saved);
	}
}
