/*
 * Closes dialog 3 and fills the Radio249571 track fields from the item alone. Artist, album, year
 * and Shoutcast are left empty. It then resets the scroll and opens dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249571TrackInfoFallback implements Runnable {

	private final Radio249571 radio;
	private final AudioItem item;
	
	Radio249571TrackInfoFallback(Radio249571 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// remove the wait dialog
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
