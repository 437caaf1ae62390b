/*
 * Clears the activity's pending lookup task and item, then opens dialog 2 in place of dialog 3,
 * filled from the captured item alone.
 */
package com.QuariRio.RadioPlayer;

/**
 * Fallback that shows the track info dialog with only title and description.
 */
final class Radio249567TrackInfoFallback implements Runnable {
	
	Radio249567TrackInfoFallback(final Radio249567 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio249567 radio;
	final AudioItem item;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that values from an earlier track do
		// not show.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
};
