package com.gardaria.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme and from theme overlays.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id that a theme attribute points at, or 0 when it has none.
	 */
	static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static int resolveColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * The colorPrimary and colorAccent of a theme, -1 where the theme gives none.
	 */
	static int[] getThemeColors(final Context context, final int themeResId) {
		final TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary, R.attr.colorAccent });
		final int[] colors = { a.getColor(0, -1), a.getColor(1, -1) };
		a.recycle();
		return colors;
	}

	static int getPrimaryColor(final int[] colors) {
		return colors[0];
	}

	/**
	 * The accent colour, or the given primary colour when the theme has no accent.
	 */
	static int getSecondaryColor(final int[] colors, final int primaryColor) {
		return colors[1] != -1 ? colors[1] : primaryColor;
	}
}
