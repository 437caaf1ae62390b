package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/**
	 * JUnit builds a new test instance per test method, so each test starts with an empty list.
	 */
	private final List<Object> heard = new ArrayList<>();

	private final ItemLoadListener.Callback streamListener = new ItemLoadListener.Callback() {
		@Override
		public void onResult(StreamInfo info) {
			heard.add(info);
		}

		@Override
		public void onError(String text, int code) {
			// Errors are stored as "code:text" so a test can split off the numeric code at the
			// first colon.
			heard.add(code + ":" + text);
		}
	};

	private final TrackInfoListener trackListener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			heard.add(info);
		}
	};

	/** Waits for an executed lookup and runs its listener. */
	private List<Object> finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get only waits for the background work; the listener runs from the main looper, so
		// without the idle call heard would still be empty when the asserts run.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void streamLookupGivesTheStationsLiveStatus() throws Exception {
		try (StationServer server = StationServer.start()) {
			// Reading from an open stream makes this connection a live listener, which the
			// asserted listener counts of 1 depend on, so it is closed only after the lookup.
			InputStream listening = new URL(server.url("/stream")).openStream();
			listening.read(new byte[1024]);
			finish(new StreamInfoTask(streamListener).execute(server.url("/stream")));
			listening.close();
		}
		StreamInfo info = (StreamInfo) heard.get(0);
		assertEquals(1, heard.size());
		assertEquals("tone", info.getSongTitle());
		assertEquals(64, info.bitrate);
		assertEquals(1, info.online);
		assertEquals(1, info.currentListeners);
		assertEquals(1, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(1, info.uniqueListeners);
	}

	@Test
	public void statusPageParseRules() {
		// Fields after the sixth form the title, commas kept and ends trimmed. Six fields, or a
		// non-numeric number field such as "five", parse to null.
		StreamInfo info = StreamInfoTask.parse("<html><body>3,0,5,10,2,128,Song, with commas </body></html>");
		assertEquals("Song, with commas", info.getSongTitle());
		assertEquals(0, info.online);
		assertEquals(2, info.uniqueListeners);
		assertNull(StreamInfoTask.parse("<html><body>3,1,5,10,2,128</body></html>"));
		assertNull(StreamInfoTask.parse("<html><body>3,1,five,10,2,128,Song</body></html>"));
	}

	@Test
	public void badAnswersGiveTheirTextThenEmptyInfo() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>Server busy</body></html>".getBytes();
			// The first request gets 200 with an unparsable page, giving code -1. The second, made
			// once heard has entries, gets 503, giving -3. After stop the third cannot connect,
			// giving -2. Each error is followed by the StreamInfo.empty() result, which makes six
			// entries.
			exchange.sendResponseHeaders(heard.isEmpty() ? 200 : 503, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
		finish(new StreamInfoTask(streamListener).execute(url));
		finish(new StreamInfoTask(streamListener).execute(url));
		server.stop(0);
		finish(new StreamInfoTask(streamListener).execute(url));

		assertEquals("-1:<html><body>Server busy</body></html>", heard.get(0));
		assertSame(StreamInfo.empty(), heard.get(1));
		assertEquals("-3:<html><body>Server busy</body></html>", heard.get(2));
		assertSame(StreamInfo.empty(), heard.get(3));
		// The text of a failed connection varies, so only its code is checked.
		assertEquals(-2, Integer.parseInt(((String) heard.get(4)).split(":")[0]));
		assertSame(StreamInfo.empty(), heard.get(5));
	}

	@Test
	public void remoteFileTagsComeBack() throws Exception {
		try (StationServer server = StationServer.start()) {
			String url = server.url("/tone.wav");
			// The shadow retriever answers only for sources it was seeded with, keyed here by the
			// exact url the task is given.
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
			finish(new RemoteInfoTask(trackListener).execute(url));
		}
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals("Tone", info.title);
		assertEquals("Tests", info.album);
		assertEquals("Generator", info.artist);
		assertEquals("2026", info.year);
	}

	@Test
	public void assetTagsComeBackAndMissingOnesAreEmpty() throws Exception {
		File file = new File("stubs/tone.wav");
		// A one-element array lets the anonymous subclass record the close.
		final boolean[] closed = {false};
		// (Closing a real descriptor here needs java.io opened to Robolectric; the test counts it.)
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// The key must match the source the task hands the retriever: this descriptor, offset 0,
		// the whole file. The year is left unseeded and comes back as "".
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		finish(new AssetInfoTask(trackListener).execute(asset));
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals("Tone", info.title);
		assertEquals("", info.year);
		assertTrue(closed[0]);
	}

	@Test
	public void unreadableFileGivesNullAndCancelledLookupGivesNothing() throws Exception {
		String url = "http://localhost:1/broken.mp3";
		// The seeded exception makes the retriever fail, and the task reports null to the listener
		// rather than an error.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));
		finish(new RemoteInfoTask(trackListener).execute(url));
		assertEquals(1, heard.size());
		assertNull(heard.get(0));

		RemoteInfoTask cancelled = new RemoteInfoTask(trackListener);
		cancelled.execute(url);
		// Cancelling before the main looper is idled keeps the listener from being called, so
		// heard stays at one entry.
		cancelled.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
	}
}
