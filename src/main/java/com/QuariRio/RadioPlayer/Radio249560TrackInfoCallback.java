/*
 * Fills Radio249560's track info fields from a finished lookup for one item, then shows dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249560TrackInfoCallback implements TrackInfoListener {
	final Radio249560 owner;	final AudioItem item;
	Radio249560TrackInfoCallback(Radio249560 argObjAudio, AudioItem audio) {
		owner = argObjAudio;
		item = audio;
	}
	@Override
	public void onTrackInfo(TrackInfo t) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;		
		// A null TrackInfo leaves artist, album and year as empty strings rather than null; title
		// and description always come from the item.
		if(t != null) {
		owner.trackInfoArtist =  t.artist;
		owner.trackInfoAlbum = t.album;
		owner.trackInfoYear = t.year;
		}
		else { 
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.resetProgress();
		owner.showDialog(2);
	}
}
