/*
 * Fills the screen's track info fields from the item and from the tags that a file lookup returns,
 * resets the scroll, and shows dialog 2 in place of dialog 3.
 */
package com.QuariRio.RadioPlayer;

final class Radio249571TrackInfoCallback implements TrackInfoListener {

	private final Radio249571 radio;
	private final AudioItem item;
	
	Radio249571TrackInfoCallback(Radio249571 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// remove the wait dialog
		radio.removeDialog(3);
    	// was track info returned?
    	if (info != null) {
    		// copy track info data
    		radio.trackInfoTitle = item.title;
    		radio.trackInfoArtist = info.artist;
    		radio.trackInfoAlbum = info.album;
    		radio.trackInfoYear = info.year;
    		radio.trackInfoShoutcast = "";
    	} else {
    		// no track info, clear the fields
    		radio.trackInfoTitle = item.title;
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    		radio.trackInfoShoutcast = "";
    	}
   		// The description and scroll are set after the branch, so both cases show the item's text
   		// from the top.
   		radio.trackInfoDescription = item.description;
   		radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}
}
