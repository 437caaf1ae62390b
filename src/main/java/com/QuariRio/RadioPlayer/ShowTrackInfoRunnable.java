package com.QuariRio.RadioPlayer;

//******************************************************************************
/**
 * Shows the track info using only the item's own title and description.
 */
final class ShowTrackInfoRunnable 
  implements Runnable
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
  ShowTrackInfoRunnable(Radio249569 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  //****************************************************************************
  /**
   * Closes the progress dialog, resets the track info state, and
   * updates/shows the track info view.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    // The fields are blanked because this path has no looked-up details.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = ""; 
    radio.trackInfoDescription = item.description;    
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
