/*
 * Ends a track info lookup for one item on Radio249565: it removes dialog 3, clears infoTask and
 * pendingItem, fills the trackInfo fields, resets progress and opens dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249565TrackInfoCallback implements TrackInfoListener {
	Radio249565TrackInfoCallback(final Radio249565 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings.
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
		radio.resetProgress();
		radio.showDialog(2);
	}
	
	private final Radio249565 radio;
	private final AudioItem item;
}
