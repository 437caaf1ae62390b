package com.QuariRio.RadioPlayer;

final class TrackInfoReceiver implements TrackInfoListener {
	
	TrackInfoReceiver(Radio249573 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio249573 radio;
	final AudioItem item;

	/**
	 * Dialog 3 is closed before dialog 2 shows the details. A null track leaves artist, album and
	 * year empty instead of null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		if (track != null) {
			radio.trackArtist = track.artist;
			radio.trackAlbum = track.album;
			radio.trackYear = track.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoText();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoLayout();
		radio.showDialog(2);
	}
}
