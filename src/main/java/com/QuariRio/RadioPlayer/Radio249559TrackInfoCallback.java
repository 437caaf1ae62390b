package com.QuariRio.RadioPlayer;

final class Radio249559TrackInfoCallback implements TrackInfoListener {
	
	final Radio249559 radio;

	final AudioItem track;

	Radio249559TrackInfoCallback(Radio249559 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens; with no track info, artist, album and year
		// are shown as empty strings.
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.track.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;
		// The fields are set before the dialog is shown, so it shows this track's values, from the
		// top, and not older ones.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
