/*
 * Closes Radio249574's wait dialog 3, then shows a long toast saying the track info could not be
 * got.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249574TrackInfoError implements Runnable {
    final Radio249574 radio;

    Radio249574TrackInfoError(Radio249574 radio2) {
        radio = radio2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
