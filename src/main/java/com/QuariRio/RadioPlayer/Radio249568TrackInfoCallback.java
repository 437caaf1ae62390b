/*
 * Ends a tag lookup on the screen: clears pendingTask and pendingTrack, sets the track info fields
 * from the item and the returned tags, resets the scroll and shows dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249568TrackInfoCallback implements TrackInfoListener
{
	final Radio249568 outer;
	final AudioItem item;

	Radio249568TrackInfoCallback(Radio249568 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo updatedTrackInfo)
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		// A null info means the file could not be read, so the three tags become empty strings.
		if (updatedTrackInfo != null)
		{
			outer.trackInfoArtist = updatedTrackInfo.artist;
			outer.trackInfoAlbum = updatedTrackInfo.album;
			outer.trackInfoYear = updatedTrackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
