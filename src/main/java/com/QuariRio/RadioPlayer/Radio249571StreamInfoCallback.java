/*
 * Hands the result of a stream status lookup to the screen's showTrackInfo.
 */
package com.QuariRio.RadioPlayer;

final class Radio249571StreamInfoCallback implements ItemLoadListener.Callback {

	private final Radio249571 radio;
	private final AudioItem item;
	
	Radio249571StreamInfoCallback(Radio249571 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
        radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// In StreamInfoTask, codes -1 and -3 come with the page's text, while -2 brings only an
		// exception message, which is not kept.
		if (errorCode != -3 
        	&& errorCode != -1) {
			return;
		}
        radio.lastBadHtml = html;
	}
}
