package com.gardaria.songs.lasthits;

/**
 * Receives the tags of a track once they have been looked up (null when there are none).
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
