/*
 * Opens dialog 2 for one item with only its title and description, every other trackInfo field
 * empty, after removing dialog 3 and clearing trackInfoTask and pendingItem.
 */
package com.QuariRio.RadioPlayer;

final class Radio249564TrackInfoFallback implements Runnable {
	final Radio249564 radio;
	final AudioItem item;

	Radio249564TrackInfoFallback(Radio249564 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position starts from 0.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
