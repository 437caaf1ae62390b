package com.QuariRio.RadioPlayer;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast explaining that track info could not be loaded.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	UnableToGetTrackInfoRunnable(Radio249573 radio) {
        this.radio = radio;
    }

    final Radio249573 radio;

    @Override
    public final void run() {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
