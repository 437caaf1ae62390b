package com.QuariRio.RadioPlayer;

/**
 * Shows the info dialog with only the item's title and description, with every other field
 * cleared.
 */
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
			radio.resetTrackInfo();
	// Unlike TrackInfoReceiver, the layout here is updated before the fields are filled in.
	radio.updateTrackInfoLayout();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
