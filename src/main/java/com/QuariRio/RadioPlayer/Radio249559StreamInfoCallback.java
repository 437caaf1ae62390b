/*
 * Hands the outcome of a stream-info load for one track to Radio249559, and sets lastBadHtml on an
 * empty result or on error code -1 or -3.
 */
package com.QuariRio.RadioPlayer;

final class Radio249559StreamInfoCallback implements ItemLoadListener.Callback {

	final Radio249559 radio;
	final AudioItem track;

	Radio249559StreamInfoCallback(Radio249559 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		// This is an identity test, so only the exact StreamInfo.empty() instance counts as empty.
		if (streamInfo == StreamInfo.empty()) this.radio.lastBadHtml = this.track.url;
		this.radio.showTrackInfoDialog(this.track, streamInfo);
	}

	@Override
	public final void onError(String contents, int responseCode) {
		if (responseCode == -1 || responseCode == -3) {
			this.radio.lastBadHtml = contents;
		}
	}
}
