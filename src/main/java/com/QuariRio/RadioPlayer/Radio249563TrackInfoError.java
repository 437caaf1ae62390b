/*
 * Failure path for a track info lookup: closes dialog 3, then shows a long toast.
 */
package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249563TrackInfoError
    implements Runnable
{

    Radio249563TrackInfoError(Radio249563 radio249563)
    {
        super();
        radio = radio249563;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The activity itself serves as the toast's context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio249563 radio;
}
