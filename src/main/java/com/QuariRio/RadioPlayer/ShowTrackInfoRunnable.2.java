package com.QuariRio.RadioPlayer;

/**
 * Shows the track info dialog for an AudioItem without further track info
 */
final class ShowTrackInfoRunnable implements Runnable {
  final Radio249570 radio;
  final AudioItem item;

  /** Constructor. */
  ShowTrackInfoRunnable(Radio249570 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public final void run() {
    // The steps match TrackInfoReceiver with no track info, except that saveTrackInfoDontCommit is
    // called before the info fields are set, not after.
    radio.removeDialog(3);
    radio.removeInfoTaskReceiverRef();
    radio.saveTrackInfoDontCommit();
    radio.infoTitle = item.title;
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoGenre = "";
    radio.infoComment = "";
    radio.infoDescription = item.description;
    radio.removeReceiveTrackInfoTimeout();
    // The flag is set before dialog 2 is shown.
    radio.trackInfoAvailable = true;
    radio.showDialog(2);
  }
}
