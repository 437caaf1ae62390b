/*
 * Shows dialog 2 for one track with only its title and description; artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.QuariRio.RadioPlayer;

final class Radio249559TrackInfoFallback implements Runnable {
	
	final Radio249559 radio;

	final AudioItem track;

	Radio249559TrackInfoFallback(Radio249559 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and trackInfoTask and trackInfoItem are cleared, before the fields
		// are written.
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.track.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
