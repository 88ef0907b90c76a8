package com.gardaria.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad slot
 * empty.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void showContentAd(final Activity activity, final LinearLayout adLayout) {
	}

	static void onRestart() {
	}
}
