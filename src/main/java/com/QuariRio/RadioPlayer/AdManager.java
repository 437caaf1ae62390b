package com.QuariRio.RadioPlayer;

import android.app.Activity;
import android.widget.LinearLayout;

import stubs.AdNetwork;

/** Puts the ad network's banner in a screen's ad layout and resumes it when the screen returns. */
public final class AdManager {

	private AdManager() {
	}

	public static void attach(Activity activity, LinearLayout layout) {
		if (layout != null && layout.getChildCount() == 0) {
			layout.addView(AdNetwork.banner(activity));
		}
	}

	public static void resume() {
		AdNetwork.resume();
	}
}
