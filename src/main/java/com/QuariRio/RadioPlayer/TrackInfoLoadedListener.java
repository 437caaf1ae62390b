package com.QuariRio.RadioPlayer;

//******************************************************************************
/**
 * Listener callback for loaded track info.
 */
final class TrackInfoLoadedListener 
  implements TrackInfoListener
{
  final Radio249569 radio;
  final AudioItem item;

  //****************************************************************************
  /**
   * Constructor.
   *
   * @param radio
   *          the radio activity
   * @param item
   *          the item whose track info is shown
   */
  TrackInfoLoadedListener(Radio249569 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  //****************************************************************************
  /**
   * Shows the track info after closing the progress dialog and resetting the
   * track info state.
   * 
   * @param trackInfo
   *          the loaded track info, or null
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is taken as the progress dialog and dialog 2 as the track info dialog; these IDs
    // must match the activity's.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    // The title always comes from the item, even when trackInfo supplies artist details.
    radio.trackInfoTitle = item.title;
    
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Empty strings rather than null keep the view update from showing stale values left by an
      // earlier lookup.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    
    radio.trackInfoShoutcast = ""; 
    radio.trackInfoDescription = item.description;    
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
