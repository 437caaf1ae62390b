/*
 * Removes dialog 3 from Radio249564, then shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249564TrackInfoError implements Runnable {
	final Radio249564 radio;

	Radio249564TrackInfoError(Radio249564 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
