package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249559TrackInfoError implements Runnable {
	final Radio249559 radio;

	Radio249559TrackInfoError(Radio249559 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, then a long toast reports the failure.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
