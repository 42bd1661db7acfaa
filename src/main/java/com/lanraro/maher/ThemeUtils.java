/*
 * Static helpers that resolve theme attributes against a context. An attribute either names a
 * style, which getThemeById wraps into a themed context, or names a colour, which resolveColor
 * reads. The text-colour helpers expect a context that is already themed this way.
 */
package com.lanraro.maher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
public class ThemeUtils {

	/**
	 * The style that the theme attribute names, or 0 when the theme does not set it.
	 */
	public static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute ends
		// at the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}

		return 0;
	}

	public static Context getThemeById(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The primary text colour of the themed context.
	 */
	public static int getPrimaryColor(Context themedContext) {
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/**
	 * The given colour dimmed as the theme dims its secondary text against its primary text: the
	 * colour keeps its red, green and blue and takes the alpha of the secondary text colour.
	 */
	public static int getContrastColor(Context themedContext, int color) {
		// For example, a secondary colour of 0x8A000000 and a colour of 0xFF2196F3 give
		// 0x8A2196F3.
		return (resolveColor(themedContext, android.R.attr.textColorSecondary) & 0xff000000) | (color & 0x00ffffff);
	}

	/**
	 * The colour of a theme attribute (a colour state list gives its default colour), or 0 when
	 * the theme does not set it.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, 0);
		// The array must be recycled once it has been read, so the colour is copied out before
		// that.
		array.recycle();
		return color;
	}
}
