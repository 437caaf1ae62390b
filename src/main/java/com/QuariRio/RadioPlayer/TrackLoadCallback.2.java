package com.QuariRio.RadioPlayer;

/**
 * Passes the result of loading an AudioItem on to a Radio249570
 */
@SuppressWarnings("synthetic-access")
final class TrackLoadCallback implements ItemLoadListener.Callback {
  final Radio249570 radio;
  final AudioItem item;

  TrackLoadCallback(Radio249570 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackResult(TrackResult result) {
    radio.handleTrackResult(item, result);
  }

  @Override
  public final void onError(String message, int cause) {
    // Only causes -3 and -1 store the message on the radio. All other causes are ignored.
    switch(cause) {
      case(-3):
      case(-1):
        radio.loadErrorMessage = message;
        break;
    }
  }
}
