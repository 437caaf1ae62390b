/*
 * Runnable that removes dialog 3 from the host Radio249561 and shows a long toast saying that
 * track info could not be fetched.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

	private final Radio249561 radio;
	TrackInfoFailure(Radio249561 host) {
		radio = host;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
