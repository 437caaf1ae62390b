package com.QuariRio.RadioPlayer;

//******************************************************************************
/**
 * Callback that passes a track lookup result on to the radio activity.
 */
final class ShowTrackInfoCallback 
  implements ItemLoadListener.Callback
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
   *          the item whose track info is looked up
   */
  ShowTrackInfoCallback(Radio249569 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  //****************************************************************************
  /**
   * Shows the track info. 
   * 
   * @param trackResult
   *          the lookup result
   */
  @Override
  public final void onResult(StreamInfo trackResult)
  {
    if (trackResult == StreamInfo.empty()) radio.lastBadHtml = item.url;
    radio.showTrackInfo(item, trackResult);
  }
    
  //****************************************************************************
  /**
   * Remembers the reported text for error levels -3 and -1.
   * 
   * @param reason
   *          the reported text
   * @param level
   *          the error level
   */
  @Override
  public final void onError(String reason, int level)
  {
    // Other levels are ignored, and nothing is shown to the user for any error level.
    switch (level)
    {
      case -3:
      case -1:
        // The last reported text is kept on the activity for later inspection.
        radio.lastBadHtml = reason;
        break;
    }
  }
}
