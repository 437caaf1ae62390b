/*
 * Callback that passes track details on to the radio's showTrackInfo, first recording the item's
 * URL in lastBadHtml when the result is the object StreamInfo.empty() returns.
 */
package com.QuariRio.RadioPlayer;

/**
 * Handles the result of a track details request.
 */
final class TrackResolveListener implements ItemLoadListener.Callback {
    final Radio249566 radio;
    final AudioItem item;
    TrackResolveListener(Radio249566 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
	public final void onResult(StreamInfo callbackTrackDetails) {
        if (callbackTrackDetails == StreamInfo.empty()) radio.lastBadHtml = item.url;
        radio.showTrackInfo(item, callbackTrackDetails);
    }
    @Override
	public final void onError(String html400, int resolveErrorCode) {
        // Only error codes -3 and -1 store the returned text; any other code is ignored.
        if (resolveErrorCode == -3 || resolveErrorCode == -1)
            radio.lastBadHtml = html400;
    }
}
