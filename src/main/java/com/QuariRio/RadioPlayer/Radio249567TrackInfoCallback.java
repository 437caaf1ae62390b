/*
 * Ends a tag lookup on the screen: clears its pending task and item, fills the track info fields
 * from the item and the tags, and shows dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249567TrackInfoCallback implements TrackInfoListener {
	final Radio249567 radio;
	final AudioItem item;

	
	Radio249567TrackInfoCallback(final Radio249567 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// Null means the file could not be read; emptying the tags keeps none from an earlier
		// item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
};
