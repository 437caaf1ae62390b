package com.QuariRio.RadioPlayer;

/**
 * Download listener that shows stream metadata for one item, or records the raw HTML on certain
 * failures.
 */
final class TrackLoadCallback
		implements
		StreamInfoTask.DownloadListener {
	TrackLoadCallback(
		Radio249572 activity_,
		AudioItem item_) {
		radio = activity_;
		item = item_;
	}
	
	@Override
	public final void onResult(
		StreamInfo metaData) {
		radio.showTrackInfo(item,
			metaData);
	}
	
	@Override
	public final void onError(
		String html,
		int exceptionCode) {
		switch (exceptionCode) {
			// Only codes -3 and -1 keep the HTML; all other error codes are ignored.
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}
	
	final Radio249572 radio;
	final AudioItem item;
}
