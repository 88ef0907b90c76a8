package com.gardaria.songs.lasthits;

/**
 * Shows the info of a track once its stream metadata has been read
 */
final class Audio597004$16 implements StreamInfoTask.PlaylistCallback {
	final Audio597004 audio;
	final AudioItem item;

	Audio597004$16(
			final Audio597004 audio0,
			final AudioItem i) {
		audio = audio0;
		item = i;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Other codes leave lastBadHtml untouched, so it keeps the latest -3 or -1 response.
	 */
	@Override
	public final void onResponse(final String html, final int responseCode) {
		// only the responses with code -3 or -1 are kept
		if (responseCode == -3 || responseCode == -1)
			audio.lastBadHtml = html;
	}
}
