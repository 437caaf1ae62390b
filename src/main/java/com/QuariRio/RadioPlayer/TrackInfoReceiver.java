/*
 * Listener that writes the fetched track info for one item into the host's fields, then swaps
 * dialog 3 for dialog 2, as the fallback does. The title and description always come from the
 * item.
 */
package com.QuariRio.RadioPlayer;

final class TrackInfoReceiver implements TrackInfoListener {

	private final Radio249561 radio;
	private final AudioItem item;
	TrackInfoReceiver(Radio249561 host, AudioItem item) {
		radio = host;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.runningTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left empty, matching
		// TrackInfoFallback.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
