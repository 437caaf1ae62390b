package com.QuariRio.RadioPlayer;

/**
 * Shows the track info dialog of Radio249570 once track info has been received.
 */
final class TrackInfoReceiver implements TrackInfoListener {
  final Radio249570 radio;
  final AudioItem item;

  /** Constructor. */
  TrackInfoReceiver(Radio249570 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed and the pending receiver reference and timeout are cleared before dialog
    // 2 opens, so the timeout cannot fire after the info is shown.
    radio.removeDialog(3);
    radio.removeInfoTaskReceiverRef();
    radio.infoTitle = item.title;
    // When no track info arrives, the artist, album and genre fields are set to empty strings
    // instead of null.
    if(trackInfo != null) {
      radio.infoArtist = trackInfo.artist;
      radio.infoAlbum = trackInfo.album;
      radio.infoGenre = trackInfo.genre;
    } else {
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoGenre = "";
    }
    radio.infoComment = "";
    radio.infoDescription = item.description;
    radio.removeReceiveTrackInfoTimeout();
    radio.trackInfoAvailable = true;
    radio.saveTrackInfoDontCommit();
    radio.showDialog(2);
  }
}
