package com.QuariRio.RadioPlayer;

final class Radio249562$17 implements Runnable {

	final Radio249562 this$0;
	final AudioItem val$item;

	Radio249562$17(Radio249562 radio249562, AudioItem audioitem) {
		this$0 = radio249562;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio249562.access$5200(this$0);
		Radio249562.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio249562.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
