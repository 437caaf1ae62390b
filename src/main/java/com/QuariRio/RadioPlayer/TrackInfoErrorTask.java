package com.QuariRio.RadioPlayer;

import android.widget.Toast;

/**
 * Reports that the track information could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
    final Radio249566 radio;
    TrackInfoErrorTask(Radio249566 radio) {
        this.radio = radio;
    }
    @Override
	public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so the toast is not shown behind it.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
