package com.gardaria.songs.lasthits;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved
 */
final class Audio597004_TrackInfoError implements Runnable {
	final Audio597004 audio;

	Audio597004_TrackInfoError(
			final Audio597004 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only the GETTING_TRACK_INFO dialog is removed. The track info fields and the task are left
		// as they were.
		audio.removeDialog(Audio597004.GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
