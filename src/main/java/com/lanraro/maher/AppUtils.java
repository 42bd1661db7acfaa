/*
 * Colour helpers for the theme accent.
 */
package com.lanraro.maher;

import android.content.Context;

/**
 * The app's accent colour and a text for it.
 */
public class AppUtils {

	public static int getAccentColor(Context context) {
		return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
	}

	/**
	 * The colour as "#RRGGBB".
	 */
	public static String getColorName(Context context, int color) {
		// The mask drops the alpha byte, so 0xFF3F51B5 gives "#3F51B5".
		return String.format("#%06X", color & 0xffffff);
	}
}
