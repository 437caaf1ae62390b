/*
 * Ends a track info lookup for one item on Radio249564: it removes dialog 3, clears trackInfoTask
 * and pendingItem, and fills the trackInfo fields shown in dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249564TrackInfoCallback implements TrackInfoListener {
	final Radio249564 radio;
	final AudioItem item;

	Radio249564TrackInfoCallback(Radio249564 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings for artist, album and year; title and description
		// still come from the item.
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
		// The dialog is shown only after the fields are set, so onPrepareDialog fills it from them.
		radio.showDialog(2);
	}

}
