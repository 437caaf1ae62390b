/*
 * Shows dialog 2 for one item with no looked-up metadata: title and description come from the
 * item, and every other trackInfo field is an empty string.
 */
package com.QuariRio.RadioPlayer;

final class Radio249563TrackInfoFallback
    implements Runnable
{

    Radio249563TrackInfoFallback(Radio249563 radio249563, AudioItem audioitem)
    {
        super();
        radio = radio249563;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed, and asyncTask and trackInfoItem are cleared, before the fields
        // change.
        radio.removeDialog(3);
        radio.asyncTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio249563 radio;
    final AudioItem item;
}
