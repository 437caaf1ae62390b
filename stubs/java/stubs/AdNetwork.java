package stubs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which is not rebuilt here: its banner is a plain grey placeholder
 * with the word "Ad", and resuming it is a log line.
 */
public final class AdNetwork {
	private static final String TAG = "AdNetwork";

	private AdNetwork() {
	}

	public static View banner(Context context) {
		TextView banner = new TextView(context);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.GRAY);
		banner.setPadding(0, 16, 0, 16);
		return banner;
	}

	public static void resume() {
		Log.i(TAG, "banner resumed");
	}
}
