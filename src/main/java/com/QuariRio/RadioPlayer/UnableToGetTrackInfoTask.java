/*
 * Runnable that closes dialog 3 on the Radio249572 activity and shows a long toast saying track
 * info is unavailable.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class UnableToGetTrackInfoTask
		implements Runnable {
	UnableToGetTrackInfoTask(
			Radio249572 activity_) {
		radio = activity_;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Radio249572 radio;
}
