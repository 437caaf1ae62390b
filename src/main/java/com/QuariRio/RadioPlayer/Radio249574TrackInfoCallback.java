/*
 * Ends a tag lookup on the screen: clears infoTask and pendingItem, fills the track info fields
 * from the item and any tags, and shows dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249574TrackInfoCallback implements TrackInfoListener {
    final Radio249574 radio;
    final AudioItem audioItem;

    Radio249574TrackInfoCallback(Radio249574 radio2, AudioItem item) {
        radio = radio2;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title;
        // Null means the file could not be read; the tags are then set to empty strings, so no
        // earlier item's tags remain shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
