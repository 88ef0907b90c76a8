/*
 * Reads the stored player type by enum name, defaulting to STREAM; a stored name that is not a
 * PlayerType makes valueOf throw.
 */
package com.gardaria.songs.lasthits;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(final Context context) {
		final SharedPreferences p = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
		return PlayerType.valueOf(p.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
