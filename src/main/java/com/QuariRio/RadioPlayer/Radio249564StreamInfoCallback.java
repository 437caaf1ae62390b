/*
 * Passes one item's stream-info load result to Radio249564.showTrackInfo, and keeps a lastBadHtml
 * value for an empty result or for error code -1 or -3.
 */
package com.QuariRio.RadioPlayer;

final class Radio249564StreamInfoCallback implements ItemLoadListener.Callback {
	final Radio249564 radio;
	final AudioItem item;

	Radio249564StreamInfoCallback(Radio249564 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		// This is a reference test against StreamInfo.empty().
		if (streamInfo == StreamInfo.empty()) radio.lastBadHtml = item.url;
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
			case -1 :
			case -3 :
				radio.lastBadHtml = html;
				break;
			default :
				break;
		}
	}
	
}
