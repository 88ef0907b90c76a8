package com.gardaria.songs.lasthits;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved
 */
final class Audio597004$19 implements Runnable {
	final Audio597004 audio;

	Audio597004$19(
			final Audio597004 audio0) {
		audio = audio0;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. The track info fields and the task are left as they were.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
