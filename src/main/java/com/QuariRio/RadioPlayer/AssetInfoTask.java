/*
 * Only the first descriptor is used, and a RuntimeException while reading gives a null result
 * instead of ending the task, so the result reaching onPostExecute may be null.
 */
package com.QuariRio.RadioPlayer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file (which it closes) and hands them to its listener. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length mark where the asset lies inside the underlying file, so the
			// retriever reads only that slice.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike: the retriever is released and the descriptor
			// closed before the result leaves the background thread.
			release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Called with null when reading failed.
		listener.onTrackInfo(info);
	}
}
