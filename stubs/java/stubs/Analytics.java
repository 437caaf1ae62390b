package stubs;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each screen view it is told of
 * becomes one log line.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void screenView(String title, String type) {
		Log.i(TAG, "screen view: " + title + " (" + type + ")");
	}
}
