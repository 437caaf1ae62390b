/*
 * Shows the outcome of a stream status lookup on the screen, and keeps the text of failed answers
 * in lastBadHtml.
 */
package com.QuariRio.RadioPlayer;

final class Radio249574StreamInfoCallback implements ItemLoadListener.Callback {
    final Radio249574 radio;
    final AudioItem audioItem;

    Radio249574StreamInfoCallback(Radio249574 radio2, AudioItem item) {
        radio = radio2;
        audioItem = item;
    }

    @Override
    public final void onResult(StreamInfo trackInfoResult) {
        // The result is matched by reference, since empty() always returns the same object; in
        // that case the item's url is kept.
        if (trackInfoResult == StreamInfo.empty()) radio.lastBadHtml = audioItem.url;
        radio.showTrackInfo(audioItem, trackInfoResult);
    }

    @Override
    public final void onError(String error, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = error;
        }
    }
}
