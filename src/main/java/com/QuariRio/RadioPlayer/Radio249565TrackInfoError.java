/*
 * Removes dialog 3 from Radio249565 and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249565TrackInfoError implements Runnable
{
	Radio249565TrackInfoError(Radio249565 radio)
	{
		this.radio = radio;
	}
	
    @Override
    public final void run()
    {
    	radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio249565 radio;
}
