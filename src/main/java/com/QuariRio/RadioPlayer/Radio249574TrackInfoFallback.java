/*
 * Runnable that shows the item's track info without tags: it clears the screen's pending lookup,
 * sets the title and description, empties the artist, album, year and Shoutcast fields, and shows
 * dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249574TrackInfoFallback implements Runnable {
    final Radio249574 radio;
    final AudioItem audioItem;

    Radio249574TrackInfoFallback(Radio249574 radio2, AudioItem item) {
        radio = radio2;
        audioItem = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        // The scroll is reset before the fields are set, unlike the callback path.
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // showingTrackInfo is set before showDialog, as the callback path also does.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
