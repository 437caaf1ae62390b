package com.QuariRio.RadioPlayer;

import android.widget.Toast;

//******************************************************************************
/**
 * Reports that the track info could not be retrieved.
 */
final class UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Radio249569 radio;

  //****************************************************************************
  /**
   * Constructor.
   *
   * @param radio
   *          the radio activity
   */
  UnableToGetTrackInfoRunnable(Radio249569 radio)
  {
    this.radio = radio;
  }
    
  //****************************************************************************
  /**
   * Closes the progress dialog and shows a message that the track info is
   * unavailable.
   */
  @Override
  public final void run()
  {
    // Closes progress dialog 3 so it does not stay open behind the toast.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }
}
