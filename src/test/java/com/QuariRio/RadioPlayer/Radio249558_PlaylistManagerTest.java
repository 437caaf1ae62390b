/*
 * Calls Radio249558_PlaylistManager's onHandleIntent directly with intents built from fixed
 * action, extra and broadcast prefixes, then checks the local broadcasts it sent, its status and
 * the static current playlist. A subclass returns test string arrays for the resource ids an
 * EXPAND intent names, so its urls can point at a local StationServer. The tests cover expanding
 * and saving, saving and loading by age, bad files and names, and cancelling a load.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Radio249558_PlaylistManagerTest {

	/**
	 * Actions and broadcasts share this prefix, followed by "action." or "broadcast." and a name.
	 */
	private static final String PREFIX = "com.QuariRio.RadioPlayer.Radio249558.PlaylistManager.";
	private static final String EXTRA = "com.QuariRio.RadioPlayer.PlaylistManager.extra.";
	private static final String FILE = "Radio249558_playlist.json";

	/** The manager, with the four arrays that the screen names by id (1 to 4) given here. */
	public static class Manager extends Radio249558_PlaylistManager {
		/**
		 * Static so a test can set it before the Robolectric-built instance reads it.
		 */
		static String[][] arrays;

		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			// Keeps the real assets, metrics and configuration, so only getStringArray changes.
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Id n gives arrays[n - 1]; the EXPAND intent passes ids 1 to 4, and any other
					// id throws ArrayIndexOutOfBoundsException.
					return arrays[id - 1];
				}
			};
		}
	}

	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Context context;
	private Radio249558_PlaylistManager manager;

	@Before
	public void setUp() {
		Host.resetLocalBroadcasts();
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// All five broadcast names are listed, with the default category so intents carrying it
		// still match.
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only created, never started; the tests call onHandleIntent on the test thread instead.
		manager = Robolectric.buildIntentService(Manager.class).create().get();
		// The current playlist is static, so it is cleared to keep earlier tests' lists out.
		Radio249558_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs one of the manager's intents and returns the broadcast that it sent. */
	private Intent run(String action, String fileName, long maxAge) {
		Intent intent = new Intent(PREFIX + "action." + action);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		run(intent);
		// Exactly one broadcast is expected per call.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	private void run(Intent intent) {
		broadcasts.clear();
		// onHandleIntent runs synchronously; idling the main looper then delivers the queued local
		// broadcasts.
		manager.onHandleIntent(intent);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void expandsThePlaylistFilesAndSavesTheResult() throws Exception {
		try (StationServer server = StationServer.start()) {
			// Files are a .pls and a .m3u url on the server; titles are "Pls" and an empty one,
			// descriptions empty, types both "playlist".
			Manager.arrays = new String[][] { { server.url("/listen.pls"), server.url("/listen.m3u") },
					{ "Pls", "" }, { "", "" }, { "playlist", "playlist" } };
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
			builder.path = "Radio249558/radio_playlist";
			builder.id = "com.QuariRio.RadioPlayer.Radio249558";
			Radio249558_PlaylistManager.setCurrentPlaylist(builder.build());
			Intent expand = new Intent(PREFIX + "action.EXPAND");
			// Sets FILES_RES_ID to 1, TITLES_RES_ID 2, DESCRIPTIONS_RES_ID 3 and
			// TRACK_TYPES_RES_ID 4, which the subclass maps to arrays[0] to arrays[3].
			for (int i = 0; i < 4; i++) {
				expand.putExtra(EXTRA + new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }[i] + "_RES_ID", i + 1);
			}
			expand.putExtra(EXTRA + "FILENAME", FILE);
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// Saving after expanding sends a second broadcast, so run(Intent) is used rather than
			// the helper that expects only one.
			run(expand);

			assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
			assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
			assertEquals(PlaylistStatus.SAVED, Radio249558_PlaylistManager.getStatus(manager));
			Playlist expanded = Radio249558_PlaylistManager.getCurrentPlaylist();
			assertEquals(2, expanded.size());
			// The m3u entry expands to the server's /stream url, typed live.
			assertEquals(server.url("/stream"), expanded.getItem(1).url);
			assertEquals("Pls", expanded.getItem(0).title);
			assertEquals("Radio Player Station", expanded.getItem(1).title); // the m3u's own title
			assertTrue(expanded.getItem(1).type.isLive());

			// Pointing the second file at /gone makes the next expand fail, reported as
			// ERROR_EXPANDING in the first broadcast's status extra.
			Manager.arrays[0][1] = server.url("/gone");
			run(expand);
			assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	/**
	 * One asset track and one live stream, under a path whose folder is Radio249558.
	 */
	private static Playlist twoTracks() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.QuariRio.RadioPlayer.Radio249558", "Radio249558/list");
		return builder.addTracks(new String[] { "a.mp3", "http://localhost:8765/stream" }, new String[] { "A", "Live" },
				new String[] { "", "" }, new String[] { "asset", "stream" }).build();
	}

	@Test
	public void savesAndLoadsBackFreshStaleOrNotFound() {
		Radio249558_PlaylistManager.setCurrentPlaylist(twoTracks());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run("SAVE", FILE, 0).getAction());
		assertEquals(PlaylistStatus.SAVED, Radio249558_PlaylistManager.getStatus(manager));

		Radio249558_PlaylistManager.setCurrentPlaylist(null);
		// The file was just written, so it is younger than the 60 000 ms limit and loads as FRESH.
		Intent loaded = run("LOAD", FILE, 60000);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("com.QuariRio.RadioPlayer.Radio249558", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Radio249558_PlaylistManager.getStatus(manager));
		Playlist playlist = Radio249558_PlaylistManager.getCurrentPlaylist();
		assertEquals("Live", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).type.isLive());
		assertEquals("Radio249558", playlist.folder);

		// Backdating the file by 120 000 ms puts it past the 60 000 ms limit, so the load is
		// refused as STALE.
		new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 120000);
		Intent stale = run("LOAD", FILE, 60000);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run("LOAD", FILE, 0).getAction()); // 0: any age

		// A missing file reports NOT_FOUND both in the broadcast and in the manager's status.
		assertEquals("NOT_FOUND", run("LOAD", "missing.json", 0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Radio249558_PlaylistManager.getStatus(manager));
	}

	@Test
	public void badFilesAndNamesAreNotLoadedOrSaved() throws Exception {
		// Malformed JSON: the load must fail and leave the current playlist null.
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "bad.json"))) {
			writer.write("{ not json");
		}
		Intent bad = run("LOAD", "bad.json", 0);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", bad.getAction());
		assertNull(Radio249558_PlaylistManager.getCurrentPlaylist());

		// An empty file name gives ERROR_LOADING; saving with no current playlist gives
		// ERROR_SAVING.
		assertEquals("ERROR_LOADING", run("LOAD", "", 0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_SAVING", run("SAVE", FILE, 0).getStringExtra(EXTRA + "STATUS")); // nothing to save
	}

	@Test
	public void cancelStopsTheLoad() {
		Radio249558_PlaylistManager.setCurrentPlaylist(twoTracks());
		run("SAVE", FILE, 0);
		// Cancel goes through onStartCommand; the load handled next must then report
		// CANCELLED_LOADING in an ERROR broadcast.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		Intent cancelled = run("LOAD", FILE, 0);
		assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
	}
}
