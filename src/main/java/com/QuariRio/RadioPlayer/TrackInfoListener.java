package com.QuariRio.RadioPlayer;

/** The listener of a file's tag lookup ({@link AssetInfoTask}, {@link RemoteInfoTask}). */
public interface TrackInfoListener {

	/** The file's tags, or null when the file could not be read. */
	void onTrackInfo(TrackInfo info);
}
