package com.QuariRio.RadioPlayer;

import android.widget.Toast;

/**
 * For showing a Toast when unable to get info of track
 */
final class UnableToGetInfoRunnable implements Runnable {
  final Radio249570 radio;

  UnableToGetInfoRunnable(Radio249570 radio) {
    this.radio = radio;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public final void run() {
    // Dialog 3 is dismissed so it does not stay open alongside the Toast.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
