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
        // Passing 1 selects Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio249563 radio;
}
