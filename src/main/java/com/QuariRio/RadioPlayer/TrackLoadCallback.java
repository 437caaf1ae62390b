/*
 * Callback for loading one item: a result is handed to showTrackInfo together with the item.
 */
package com.QuariRio.RadioPlayer;

final class TrackLoadCallback implements ItemLoadListener.Callback {

	private final Radio249561 radio;
	private final AudioItem item;
	TrackLoadCallback(Radio249561 host, AudioItem item) {
		radio = host;
		this.item = item;
	}
	@Override
	public final void onResult(final StreamInfo track) {
		radio.showTrackInfo(item, track);
	}
	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message in lastFetchedHtml; any other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastFetchedHtml = message;
		}
	}
}
