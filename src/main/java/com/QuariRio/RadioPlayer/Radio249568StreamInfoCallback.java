/*
 * Hands the stream info for one captured item to the activity's showTrackInfo; a result identical
 * to StreamInfo.empty() first records the item's url in lastBadHtml.
 */
package com.QuariRio.RadioPlayer;

final class Radio249568StreamInfoCallback implements ItemLoadListener.Callback
{
	final Radio249568 outer;
	final AudioItem item;

	Radio249568StreamInfoCallback(Radio249568 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(final StreamInfo trackResult)
	{
		if (trackResult == StreamInfo.empty()) outer.lastBadHtml = item.url;
		outer.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int httpResponse)
	{
		switch (httpResponse)
		{
		default:
			break;

		// Only these two codes keep the HTML response; all other errors are ignored.
		case -1:
		case -3:
			// A later -1 or -3 error overwrites any value stored before.
			outer.lastBadHtml = html;
			break;
		}
	}
}
