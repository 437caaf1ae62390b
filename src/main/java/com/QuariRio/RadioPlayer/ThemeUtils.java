package com.QuariRio.RadioPlayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads the colours of a screen's themes, such as the toolbar theme its controls follow. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute of the context names, or 0. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context in the given theme. */
	public static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The primary text colour of a themed context. */
	public static int getTextColor(Context themed) {
		return color(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The colour halfway between color and the themed context's accent colour. */
	public static int getTintColor(Context themed, int color) {
		int accent = color(themed, android.support.v7.appcompat.R.attr.colorAccent, color);
		return Color.rgb((Color.red(color) + Color.red(accent)) / 2,
				(Color.green(color) + Color.green(accent)) / 2,
				(Color.blue(color) + Color.blue(accent)) / 2);
	}

	private static int color(Context themed, int attr, int fallback) {
		TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
		try {
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}
}
