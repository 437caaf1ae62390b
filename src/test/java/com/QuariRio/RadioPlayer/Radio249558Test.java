/*
 * Opens the Radio249558 screen through Robolectric beside a Host that runs the services it starts
 * and binds, with a StationServer on port 8765 started once for the class. Each test drives the
 * screen by clicks, options items or context items on list rows, then waits on the Host so
 * services, local broadcasts and network work finish. It then checks views, toasts, dialogs,
 * shared preferences, started activities or the services' own state.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;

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

/** Screen 58's jobs, through the screen as the launcher opens it, with the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio249558Test {

	/**
	 * Static so one server serves every test in the class.
	 */
	private static StationServer server;

	private Host host;
	private ActivityController<Radio249558> controller;
	private Radio249558 screen;

	@BeforeClass
	public static void startServer() throws IOException {
		server = StationServer.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@Before
	public void open() {
		// Built before the activity, so the service bindings and the media info lookup exist when
		// the screen binds its services during setup.
		host = new Host(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(Radio249558.class).setup();
		screen = controller.get();
		// Gives the work the screen starts on opening up to 1.5 s, longer while an AsyncTask or
		// IntentService is busy.
		host.waitFor(1500);
	}

	@After
	public void close() {
		// Pumping after destroy lets services handle whatever the screen sent while leaving.
		controller.pause().stop().destroy();
		host.pump();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private TextView text(int id) {
		return (TextView) screen.findViewById(id);
	}

	/**
	 * Waits 300 ms after the click so the service's answer reaches the screen.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		host.waitFor(300);
	}

	private void menu(int id) {
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onOptionsItemSelected(menu.findItem(id));
		host.waitFor(300);
	}

	/**
	 * Scrolls and pumps first, since findViewByPosition returns null for a row not laid out; the
	 * menu is then filled as a long press would fill it.
	 */
	private Menu contextMenu(int row) {
		list().scrollToPosition(row);
		host.pump();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getLayoutManager().findViewByPosition(row).createContextMenu(menu);
		return menu;
	}

	/**
	 * Matches items by title against the string resource and throws if none matches; the
	 * one-second wait covers work such as a network lookup for track info.
	 */
	private void pickContext(int row, int titleId) {
		Menu menu = contextMenu(row);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				screen.onContextItemSelected(menu.getItem(i));
				host.waitFor(1000);
				return;
			}
		}
		throw new AssertionError("no context menu item " + screen.getString(titleId));
	}

	/**
	 * Joins the latest dialog's title and shoutcast lines with a newline, after asserting it is
	 * showing.
	 */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "\n"
				+ ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
	}

	@Test
	public void showsTheStationsPlaylistAndTheAd() {
		RecyclerView list = list();
		assertEquals(4, list.getAdapter().getItemCount());
		// Measure and layout give the recycler a 480 by 800 size so it creates row views; until
		// then findViewByPosition finds none.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		TextView title = (TextView) list.getLayoutManager().findViewByPosition(2).findViewById(R.id.row_title);
		assertEquals("Tone 249558", title.getText().toString());
		// The ad layout must hold exactly one child.
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void playPauseNextPreviousAndStopFollowTheService() {
		// After play, the stream's title shows, the time reads 0:00 and pause replaces play.
		click(R.id.play);
		assertEquals("Live 249558", text(R.id.track_title).getText().toString());
		assertEquals("0:00", text(R.id.time_current).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// Next moves the service to index 1; Previous returns to the stream, still playing.
		click(R.id.next);
		assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals("Live 249558", text(R.id.track_title).getText().toString());
		assertTrue(host.service(AudioService.class).isPlaying());

		click(R.id.stop);
		// Stop clears the title and brings back the play button.
		assertEquals("", text(R.id.track_title).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void repeatAndShuffleAreKeptAndGoToCurrentTrackAnswers() {
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		// Both choices are kept in the preferences file read here, as enum names.
		SharedPreferences prefs = screen.getSharedPreferences(
				"com.QuariRio.RadioPlayer.AudioActivity", 0);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		// Tapping the repeat indicator turns repeat from all to off, shows a toast and saves OFF.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// Nothing has been played in this test, so going to the current track reports there is
		// none.
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatIsPlaying() {
		click(R.id.play);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text joins "Listening to", the title and the url.
		assertEquals("Listening to Live 249558 http://localhost:8765/stream", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesThePlaylistWhileTheActionSpins() {
		// Deleted first so the later exists check shows that this refresh wrote the file.
		File saved = new File(screen.getFilesDir(), "Radio249558_playlist.json");
		saved.delete();
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// Checked before waiting: the action view is expanded while the refresh runs and collapses
		// once it ends.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		host.waitFor(1500);
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertTrue(saved.exists());
		assertEquals("http://localhost:8765/stream",
				((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(1)).url);
	}

	@Test
	public void trackInfoShowsTheStationsLiveStatus() {
		// Row 0 is the live station; its info dialog must give the station's status and bitrate.
		pickContext(0, R.string.audio_context_menu_track_info);
		String info = dialogText();
		assertTrue(info, info.startsWith("Live 249558"));
		assertTrue(info, info.contains("Status: online"));
		assertTrue(info, info.contains("Bitrate: 64 kbps"));
	}

	@Test
	public void trackInfoShowsAFilesTags() {
		// Row 3 is the bundled tone; with no tags the title line is the no-title string and the
		// second line is empty, leaving only the newline.
		pickContext(3, R.string.audio_context_menu_track_info);
		// the bundled tone has no tags
		assertEquals(screen.getString(R.string.track_has_no_title) + "\n", dialogText());
		assertEquals("A file bundled with the app",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void contextMenuSharesARowAndOffersNoRingtoneOrDownload() {
		// Row 2's menu holds two items, one of them Share.
		Menu menu = contextMenu(2);
		assertEquals(2, menu.size());
		pickContext(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Tone 249558 http://localhost:8765/tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheLauncher() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		// Up starts the launcher activity and finishes this screen.
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aDownloadedTrackKeepsItsMarkOnMobileDataWhenTheScreenReturns() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The tone is downloaded through the cache service, then the screen goes through pause,
		// stop, restart, start and resume, and the cache item must still be marked saved.
		cache.download("http://localhost:8765/tone.wav", false, true, null);
		host.waitFor(1000);
		assertTrue(cache.getCacheItem("http://localhost:8765/tone.wav").saved);
		controller.pause().stop().restart().start().resume();
		host.waitFor(1000);
		assertTrue(cache.getCacheItem("http://localhost:8765/tone.wav").saved);
	}
}
