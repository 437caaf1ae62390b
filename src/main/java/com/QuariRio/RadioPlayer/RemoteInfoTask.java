/*
 * Opens the url given to execute in a MediaMetadataRetriever on a worker thread and reads its
 * tags. It passes them to the listener on the main thread, or passes null when reading failed.
 */
package com.QuariRio.RadioPlayer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file at a url and hands them to its listener. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// A failed setDataSource or tag read ends here, and the listener gets null instead of
			// a crash.
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
