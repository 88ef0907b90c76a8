package com.gardaria.songs.lasthits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their position in R.array.activity_000_classes.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The label of the listed activity, or the app's label for a position that is not listed.
	 */
	static String getTitle(final Context context, final int index) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		final PackageManager pm = context.getPackageManager();
		if (index >= 0 && index < classes.length) {
			try {
				final ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
