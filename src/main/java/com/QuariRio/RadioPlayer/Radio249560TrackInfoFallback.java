/*
 * Shows dialog 2 for one item with only its title and description, and sets the artist, album,
 * year and shoutcast fields to empty strings.
 */
package com.QuariRio.RadioPlayer;

final class Radio249560TrackInfoFallback implements Runnable {
final Radio249560 owner;	final AudioItem item;
Radio249560TrackInfoFallback(Radio249560 argObjAudio, AudioItem audio) {
	owner = argObjAudio;
	item = audio;
}

	@Override
	public void run() {
		       // Dialog 3, the task, the pending item and progress are cleared before any field is
		       // written.
		       owner.removeDialog(3);
			    owner.trackInfoTask = null;
			    owner.pendingTrackItem = null;
			    owner.resetProgress();
			owner.trackInfoTitle = item.title;

			owner.trackInfoShoutcast = ""; 
			owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = ""; 
			owner.trackInfoYear = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;					
			owner.trackInfoShowing = true;
			owner.showDialog(2);
	}
}
