package com.QuariRio.RadioPlayer;

import android.content.Context;

/** The app's title, which the screens put in what they share ("Listening to ..."). */
public final class AppTitles {

	private AppTitles() {
	}

	/** The string resource of the app's title. */
	public static int getDefaultId(Context context) {
		return context.getApplicationInfo().labelRes != 0 ? context.getApplicationInfo().labelRes : R.string.app_name;
	}

	/** The title that the string resource id names. */
	public static String getTitle(Context context, int id) {
		return context.getString(id);
	}
}
