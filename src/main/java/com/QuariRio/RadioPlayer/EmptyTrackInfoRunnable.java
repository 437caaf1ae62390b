/*
 * Runs as a task that closes dialog 3 and clears the radio's pending task and item, then fills the
 * track-info fields from the item's title and description, blanks the other fields and shows
 * dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class EmptyTrackInfoRunnable implements Runnable {
	EmptyTrackInfoRunnable(Radio249573 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio249573 radio;
	final AudioItem item;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
	// Unlike TrackInfoCallback, the scroll is reset here before the fields are filled in.
	radio.trackInfoScrollY = 0;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
