/*
 * Checks AudioCacheService end to end against a local StationServer that serves /tone.wav on a
 * free port. One receiver collects every cache and downloader broadcast in order. actions() turns
 * them into short strings, and last() finds the latest of a kind. Robolectric starts no service by
 * itself, so runStartedServices takes each recorded start intent, runs it and idles the main
 * looper. The tests then check item states, files under the app's files folder, saved map files
 * and which broadcasts came.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads for offline through AudioCacheService and FileDownloader from the station server
 * stand-in. The test plays the host: it runs each service that the code starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes of the extra keys and the cache actions; PROGRESS is the one downloader action that
	 * is heard.
	 */
	private static final String EXTRA = "com.QuariRio.RadioPlayer.extra.";
	private static final String BROADCAST = "com.QuariRio.RadioPlayer.AudioCache.broadcast.";
	private static final String PROGRESS = "com.QuariRio.RadioPlayer.FileDownloader.broadcast.PROGRESS";

	private StationServer server;
	private String url;
	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StationServer.start(freePort());
		url = server.url("/tone.wav");
		app = RuntimeEnvironment.getApplication();
		Host.resetLocalBroadcasts();
		// AsyncTask work handed to the shadow executor runs at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Listens for the eight cache actions and the downloader's PROGRESS. CATEGORY_DEFAULT is
		// in the filter so that intents carrying that category match.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(BROADCAST + action);
		filter.addAction(PROGRESS);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/**
	 * Binding port 0 lets the system pick a free port. The socket is closed and the number
	 * returned, so nothing listens there afterwards, which the unreachable-host case relies on.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : services)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.close();
	}

	/** Runs the services that were started, and what they start in turn, delivering broadcasts. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Delivers broadcasts and other work already posted, before the first intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Only IntentService subclasses are run, synchronously through handleIntent. Any other
			// started intent is taken off the queue and skipped. A service run here may start
			// another, which the loop picks up next.
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			// a file delete runs as an AsyncTask: its result comes back on the main thread
			while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
				Thread.sleep(10);
			// After the busy-wait that polls every 10 ms until no pool thread is active, this
			// delivers what the finished tasks posted back, before the next started intent is
			// taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A started cache service; destroyed after the test, so that its receivers go. */
	private AudioCacheService newService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller.get();
	}

	private AudioCacheService downloaded() throws Exception {
		AudioCacheService service = newService();
		assertTrue(service.download(url, false, false, null));
		runStartedServices();
		return service;
	}

	/**
	 * For example, an action ending in .STATUS_CHANGE with STATUS QUEUED becomes "STATUS_CHANGE
	 * QUEUED", and PROGRESS, which has no status, stays "PROGRESS".
	 */
	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return actions;
	}

	/**
	 * Returns the latest matching broadcast, or null. The .broadcast. part matches both the cache
	 * prefix and the downloader prefix.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith(".broadcast." + action))
				found = intent;
		return found;
	}

	@Test
	public void downloadFetchesTheFileUntilItIsCached() throws Exception {
		AudioCacheService service = downloaded();

		// The 16044-byte tone is saved as audio_cache/tone.wav under the app's files folder. The
		// single PROGRESS broadcast reports both byte counts at that full size.
		CacheItem item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.saved);
		File file = new File(service.getCachePath(url));
		assertEquals(new File(app.getFilesDir(), "audio_cache/tone.wav"), file);
		assertEquals(16044, file.length());
		// Order matters here: the QUEUED status and PROGRESS come before DOWNLOADING, and each
		// status change comes before its own action broadcast.
		assertEquals("[STATUS_CHANGE QUEUED, PROGRESS, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]", actions().toString());
		assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(16044, last("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(16044, last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
	}

	@Test
	public void theMapIsSavedAndLoadedBackByANewService() throws Exception {
		AudioCacheService first = newService();
		first.openCache("saved_cache.dat");
		first.download(url, false, false, null);
		runStartedServices();
		assertTrue(actions().contains("SAVED"));
		assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

		// With the named map put back as null, the second service is expected to know url only
		// after openCache reads saved_cache.dat, which the LOADED broadcast names.
		AudioCacheService.putCache("saved_cache.dat", null);
		AudioCacheService second = newService();
		assertFalse(second.isCached(url));
		second.openCache("saved_cache.dat");
		runStartedServices();

		assertEquals("saved_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(second.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(url).state);
		assertEquals(first.getCachePath(url), second.getCachePath(url));
	}

	@Test
	public void requestLoadMergesAnotherSavedMapAndDeletesItsFile() throws Exception {
		AudioCacheService first = newService();
		first.openCache("station_cache.dat");
		first.download(url, false, false, null);
		runStartedServices();

		AudioCacheService.putCache("station_cache.dat", null);
		AudioCacheService shared = newService();
		shared.openCache("shared_cache.dat");
		// Loading station_cache.dat into the open shared cache is expected to merge its entries,
		// delete its file and leave no map under its name.
		shared.requestLoad("station_cache.dat");
		runStartedServices();

		assertTrue(shared.isCached(url));
		assertFalse(app.getFileStreamPath("station_cache.dat").exists());
		assertNull(AudioCacheService.getCache("station_cache.dat"));
	}

	@Test
	public void deleteCachedRemovesTheFileAndSaysSo() throws Exception {
		AudioCacheService service = downloaded();
		String path = service.getCachePath(url);

		// The first delete returns true. The main looper is idled so the delete task's result and
		// the DELETED broadcast arrive. The item stays known in READY state, and a second delete
		// returns false.
		assertTrue(service.deleteCached(url));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(path).exists());
		assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
		assertFalse(service.deleteCached(url));
	}

	@Test
	public void aBadUrlAndAnUnreachableHostEndInTheErrorBroadcast() throws Exception {
		AudioCacheService service = newService();
		String missing = server.url("/missing.mp3");
		// A port just freed by freePort has no listener, so the connection is refused.
		String unreachable = "http://localhost:" + freePort() + "/tone.wav";

		service.download(missing, false, false, null);
		runStartedServices();
		// An answer with the wrong content type fails with this message in the FILE extra. No
		// DOWNLOADED broadcast is sent for either url.
		assertEquals("Unacceptable content-type.", last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);

		service.download(unreachable, false, false, null);
		runStartedServices();
		assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("Connection refused"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(unreachable).state);
		assertFalse(service.isCached(unreachable));
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void aCachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
		AudioCacheService service = downloaded();
		String oldPath = service.getCachePath(url);

		// Without overwrite, the file is not fetched again: no service starts and the item goes
		// back to READY. ALREADY_IN_CACHE names the old path, and the foreground state is stopped.
		service.download(url, false, false, null);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
		assertEquals(oldPath, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// With the second argument true, the old file is deleted first and the new copy gets a
		// free name, tone-1.wav.
		service.download(url, true, false, null);
		runStartedServices();
		assertEquals(oldPath, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(oldPath).exists());
		assertTrue(service.getCachePath(url).endsWith("tone-1.wav"));
		assertEquals(service.getCachePath(url), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void aDownloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
		AudioCacheService service = newService();
		service.openCache("left_cache.dat");
		service.download(url, false, false, null);
		// The cache is switched before the started download runs. The result must still land in
		// left_cache.dat, both in the kept map and in its file, and not in the cache that is now
		// open.
		service.openCache("next_cache.dat");
		runStartedServices();

		assertFalse(service.isCached(url));
		assertTrue(AudioCacheService.getCache("left_cache.dat").isCached(url));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("left_cache.dat")).isCached(url));
		assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void aDownloadThatFailsAfterAnotherCacheIsOpenedEndsAndCanBeTriedAgain() throws Exception {
		AudioCacheService service = newService();
		String missing = server.url("/missing.mp3");
		service.openCache("left_cache.dat");
		service.download(missing, false, false, null);
		service.openCache("next_cache.dat");
		runStartedServices();

		// Even after the switch, the failure ends the foreground state, and a retry of the same
		// url starts FileDownloader again.
		assertTrue(shadowOf(service).isForegroundStopped());
		service.download(missing, false, false, null);
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void offlineNothingIsDownloadedOrDeleted() throws Exception {
		AudioCacheService service = downloaded();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, NetworkState reports offline. download returns false and stops
		// the foreground state, and deleteCached returns false with the file left in place.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		assertFalse(NetworkState.isConnected());
		assertFalse(service.download(server.url("/other.wav"), false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.deleteCached(url));
		assertTrue(new File(service.getCachePath(url)).exists());
	}
}
