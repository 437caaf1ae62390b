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
        // Dialog 3 is removed and both timeout calls are made so the timeout cannot later show the
        // fallback dialog over this one.
        radio.removeDialog(3);
        radio.cancelTrackInfoTimeout();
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
        // The search is released before the dialog flag is set, so a new lookup can start once
        // this result is shown.
        radio.releaseTrackInfoSearch();
        radio.showingTrackInfo = true;
        radio.removeTrackInfoTimeout();
        radio.showDialog(2);
    }
}
