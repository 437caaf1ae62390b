package com.QuariRio.RadioPlayer;

final class Radio249562$15 implements com.QuariRio.RadioPlayer.ItemLoadListener.Callback {

	final Radio249562 this$0;
	final AudioItem val$item;

	Radio249562$15(Radio249562 radio249562, AudioItem audioitem) {
		this$0 = radio249562;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackResult trackresult) {
		Radio249562.access$3100(this$0, val$item, trackresult);
	}

	@Override
	public final void onError(String errorHtml, int errorType) {
		// Only error types -3 and -1 keep the returned page
		switch (errorType) {

		case -3:
			break;

		default:
			return;

		case -1:
			break;
		}
		// Holds the most recent page for error types -3 and -1, replacing any earlier one.
		this$0.lastBadHtml = errorHtml;
	}
}
