/*
 * TrackInfoListener callback that fills the Radio249572 activity's track-info fields from the
 * item's title and description and the delivered artist, album and year, then replaces dialog 3
 * with dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class TrackInfoLoadListener
		implements
		TrackInfoListener {
	TrackInfoLoadListener(
		Radio249572 activity_,
		AudioItem item_) {
		radio = activity_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist =
					trackInfo.artist;
			radio.trackInfoAlbum =
					trackInfo.album;
			radio.trackInfoYear =
					trackInfo.year;
		} else {
			// A null TrackInfo leaves artist, album and year as empty strings rather than null.
			radio.trackInfoArtist =
				radio.trackInfoAlbum =
					radio.trackInfoYear = (""); //$NON-NLS-1$
		}
		radio.trackInfoShoutcast = (""); //$NON-NLS-1$
		radio.trackInfoDescription =
				item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio249572 radio;
	final AudioItem item;
}
