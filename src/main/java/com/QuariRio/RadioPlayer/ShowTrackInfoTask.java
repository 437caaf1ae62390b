/*
 * Runnable that fills the Radio249572 activity's track-info fields from an AudioItem alone, with
 * artist, album, year and shoutcast set to empty strings, then replaces dialog 3 with dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class ShowTrackInfoTask
		implements Runnable {
	ShowTrackInfoTask(
			Radio249572 activity_,
			AudioItem item_) {
		radio = activity_;
		item = item_;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTitle =
				item.title;
		radio.trackInfoArtist =
				radio.trackInfoAlbum =
						radio.trackInfoYear =
								(""); //$NON-NLS-1$
		radio.trackInfoShoutcast = (""); //$NON-NLS-1$
		radio.trackInfoDescription =
				item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio249572 radio;
	final AudioItem item;
}
