/*
 * Completes a track info lookup for one item: it clears Radio249563's asyncTask and trackInfoItem,
 * copies the result into its trackInfo fields and opens dialog 2.
 */
package com.QuariRio.RadioPlayer;

final class Radio249563TrackInfoCallback
    implements TrackInfoListener
{

    Radio249563TrackInfoCallback(Radio249563 radio249563, AudioItem audioitem)
    {
        super();
        radio = radio249563;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.asyncTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year become empty strings; title and
        // description are taken from the item either way.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for each item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio249563 radio;
    final AudioItem item;
}
