package com.QuariRio.RadioPlayer;

final class Radio249562$16 implements TrackInfoListener {

	final Radio249562 this$0;
	final AudioItem val$item;

	Radio249562$16(Radio249562 radio249562, AudioItem audioitem) {
		this$0 = radio249562;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio249562.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, because this callback supplies no Shoutcast data.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio249562.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio249562.access$5400(this$0);
		this$0.showDialog(2);
	}
}
