/*
 * Runnable that fills the host's track-info fields from the item alone, keeping its title and
 * description and blanking artist, album, year and shoutcast. It clears runningTask and
 * pendingItem, removes dialog 3 and shows dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class TrackInfoFallback implements Runnable {

	private final Radio249561 radio;
	private final AudioItem item;
	TrackInfoFallback(Radio249561 host, AudioItem item) {
		radio = host;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.runningTask = null;
		radio.pendingItem = null;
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
