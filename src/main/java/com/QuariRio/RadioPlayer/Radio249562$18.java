package com.QuariRio.RadioPlayer;

import android.widget.Toast;

final class Radio249562$18 implements Runnable {

	final Radio249562 this$0;

	Radio249562$18(Radio249562 radio249562) {
		this$0 = radio249562;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
