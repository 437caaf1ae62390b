/*
 * Removes dialog 3 from Radio249560, then shows the unable_to_get_track_info message in a long
 * toast.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249560TrackInfoError implements Runnable {
	final Radio249560 owner;
	Radio249560TrackInfoError(Radio249560 argObjAudio) {
		owner = argObjAudio;
	}

	@Override
	public void run() {
	       owner.removeDialog(3);
	       Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	      t.show();
	}
}
