/*
 * Runnable that removes dialog 3, drops the pending lookup and opens dialog 2 using only the
 * item's title and description, with artist, album, year and shoutcast left empty.
 */
package com.QuariRio.RadioPlayer;

/**
 * Shows the track information dialog without looked-up details.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Radio249566 radio;
    final AudioItem item;
    TrackInfoFallbackTask(Radio249566 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
	public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets the scroll so the dialog starts at its top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
