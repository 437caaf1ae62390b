package com.QuariRio.RadioPlayer;

/**
 * Handles the result of fetching track information.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Radio249566 radio;
    final AudioItem item;
    TrackInfoCallback(Radio249566 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
	public final void onTrackInfo(TrackInfo callbackTrackInfo) {
        // Dialog 3 is removed and the lookup is let go, so it is not restored after a recreate.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year instead of a
        // failure.
        if (callbackTrackInfo != null) {
            radio.trackInfoArtist = callbackTrackInfo.artist;
            radio.trackInfoAlbum = callbackTrackInfo.album;
            radio.trackInfoYear = callbackTrackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
