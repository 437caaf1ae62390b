/*
 * Runnable that fills the screen's track info from the item alone, leaves every tag field empty,
 * and shows dialog 2 in place of dialog 3.
 */
package com.QuariRio.RadioPlayer;

final class Radio249565TrackInfoFallback implements Runnable {
	Radio249565TrackInfoFallback(final Radio249565 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Both references are cleared so the screen holds no pending lookup once this runs.
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.resetProgress();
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
	
	private final Radio249565 radio;
	private final AudioItem item;
}
