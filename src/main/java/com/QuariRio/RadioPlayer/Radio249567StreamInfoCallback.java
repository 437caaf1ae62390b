/*
 * Passes the outcome of a stream status lookup to the screen, and keeps the text of failed answers
 * in lastBadHtml.
 */
package com.QuariRio.RadioPlayer;

final class Radio249567StreamInfoCallback implements ItemLoadListener.Callback {
	
	Radio249567StreamInfoCallback(final Radio249567 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio249567 radio;
	final AudioItem item;
	
	@Override
	public final void onResult(final StreamInfo result) {
		// empty() returns one shared object, so == matches it; StreamInfoTask sends that object
		// right after it calls onError.
		if (result == StreamInfo.empty()) radio.lastBadHtml = item.url;
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only these error codes keep the page for later inspection
		switch (error) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		} 
	}

};
