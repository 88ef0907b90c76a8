package com.gardaria.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Connectivity as seen through ConnectivityManager. The checks have no Context argument, so
 * AudioCacheService.onCreate hands the application context over through init; AudioCacheMap
 * finds the cache directory through the same context. Before init both checks return false.
 */
public final class NetworkState {
	static volatile Context context;

	private NetworkState() {
	}

	static void init(final Context ctx) {
		final Context app = ctx.getApplicationContext();
		context = app != null ? app : ctx;
	}

	private static ConnectivityManager manager() {
		final Context ctx = context;
		return ctx != null ? (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	}

	public static boolean isAvailable() {
		final ConnectivityManager cm = manager();
		final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Whether background work may connect now: a network is up, and Data Saver does not restrict
	 * this app on a metered network.
	 */
	public static boolean isConnectAllowed() {
		if (!isAvailable())
			return false;
		final ConnectivityManager cm = manager();
		return Build.VERSION.SDK_INT < 24 || !cm.isActiveNetworkMetered() ||
				cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}
}
