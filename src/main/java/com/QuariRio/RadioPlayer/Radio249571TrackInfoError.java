/*
 * Closes the wait dialog 3 of a Radio249571 screen, then shows a long toast saying the track info
 * could not be got.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249571TrackInfoError implements Runnable {

	private final Radio249571 radio;
	
	Radio249571TrackInfoError(Radio249571 radio) {
		this.radio = radio;
	}
		
	@Override
	public final void run() {
		// remove the wait dialog
		radio.removeDialog(3);
		// show an error message
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
