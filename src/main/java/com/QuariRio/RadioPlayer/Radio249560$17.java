package com.QuariRio.RadioPlayer;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's own title and
 * description.
 */
final class Radio249560$17 implements Runnable {
final Radio249560 owner;	final AudioItem item;
Radio249560$17(Radio249560 argObjAudio, AudioItem audio) {
	owner = argObjAudio;
	item = audio;
}

	@Override
	public void run() {
		       owner.removeDialog(3);
			    Radio249560.access$5200(owner);
			    Radio249560.access$5400(owner);
			owner.trackInfoTitle = item.title;

			owner.trackInfoShoutcast = ""; 
			owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = ""; 
			owner.trackInfoYear = "";
			owner.trackInfoDescription = item.description;
			Radio249560.access$5000(owner);					
			owner.trackInfoShowing = true;
			owner.showDialog(2);
	}
}
