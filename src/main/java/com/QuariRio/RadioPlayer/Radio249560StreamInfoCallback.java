/*
 * Passes one item's stream-info result to Radio249560.showTrackInfo; an empty result or error code
 * -1 or -3 sets lastBadHtml.
 */
package com.QuariRio.RadioPlayer;

final class Radio249560StreamInfoCallback implements ItemLoadListener.Callback {
	final Radio249560 owner;	final AudioItem item;
	Radio249560StreamInfoCallback(Radio249560 argobjAudio, AudioItem audio) {
		owner = argobjAudio;
		item = audio;
	}
	
	@Override
	public void onResult(StreamInfo r) {
		// Empty means the very StreamInfo.empty() instance, compared by reference.
		if (r == StreamInfo.empty()) owner.lastBadHtml = item.url;
		owner.showTrackInfo(item, r);
	}

	@Override
	public void onError(String p1, int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			owner.lastBadHtml = p1;
			break;
		}
	}
}
