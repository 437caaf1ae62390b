/*
 * Runnable that closes dialog 3 on the screen and shows a long toast saying the track info could
 * not be fetched.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249567TrackInfoError implements Runnable {

	Radio249567TrackInfoError(final Radio249567 radio) {
		this.radio = radio;
	}

	final Radio249567 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
};
