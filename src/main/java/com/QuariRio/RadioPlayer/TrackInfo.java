/*
 * Holds four tags of a file. read builds one from a MediaMetadataRetriever whose data source is
 * already set, asking it for each tag by key.
 */
package com.QuariRio.RadioPlayer;

import android.media.MediaMetadataRetriever;

/** A file's tags; a tag that the file lacks is "". */
public class TrackInfo {

	public final String title;
	public final String album;
	public final String artist;
	public final String year;

	public TrackInfo(String title, String album, String artist, String year) {
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.year = year;
	}

	/** The tags of the retriever's data source. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// The arguments must follow the constructor's order: title, album, artist, year.
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata returns null for a tag the source lacks.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
