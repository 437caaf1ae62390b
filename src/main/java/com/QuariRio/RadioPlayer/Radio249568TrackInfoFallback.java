/*
 * Runnable that shows the item's track info with no tags: it clears the pending lookup, sets only
 * the title and description, empties the other fields and shows dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249568TrackInfoFallback implements Runnable
{
	final Radio249568 outer;
	final AudioItem item;

	Radio249568TrackInfoFallback(Radio249568 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
