package com.QuariRio.RadioPlayer;

final class Radio249563$17
    implements Runnable
{

    Radio249563$17(Radio249563 radio249563, AudioItem audioitem)
    {
        super();
        radio = radio249563;
        item = audioitem;
    }

    /**
     * Fallback that shows only the item's own title and description, with other track fields
     * blank.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before dialog 2 opens.
        radio.removeDialog(3);
        Radio249563.access$5200(radio);
        Radio249563.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249563.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio249563 radio;
    final AudioItem item;
}
