package com.gardaria.songs.lasthits;

import android.os.AsyncTask;

/**
 * Reads the info of one track in the background and hands it to its callback on the main thread.
 * A cancelled loader hands nothing on.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackMetadata> {
	interface TrackInfoCallback {
		void onTrackInfoLoaded(TrackMetadata metadata);
	}

	private final TrackInfoCallback callback;

	TrackInfoLoader(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(final TrackMetadata metadata) {
		callback.onTrackInfoLoaded(metadata);
	}
}
