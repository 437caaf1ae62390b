/*
 * Handles a stream-info load for one item: an empty result stores the item's URL in lastBadHtml
 * before the info is shown, and error codes -1 and -3 store the returned html instead.
 */
package com.QuariRio.RadioPlayer;

final class StreamInfoCallback implements ItemLoadListener.Callback {
	StreamInfoCallback(Radio249573 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
	
	final Radio249573 radio;
	final AudioItem item;

	@Override
	public final void onResult(final StreamInfo trackResult) {
        if (trackResult == StreamInfo.empty()) radio.lastBadHtml = item.url;
        radio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, final int errorCode) {
		if (
			(errorCode == -3) ||
			(errorCode == -1)
		) {
			radio.lastBadHtml = html;
		}
	}
}
