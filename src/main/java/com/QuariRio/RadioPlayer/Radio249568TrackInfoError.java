/*
 * Closes dialog 3 on the screen and shows a long toast, with the screen as its context, saying
 * that track info is unavailable.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249568TrackInfoError implements Runnable
{
	final Radio249568 outer;

	Radio249568TrackInfoError(Radio249568 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
