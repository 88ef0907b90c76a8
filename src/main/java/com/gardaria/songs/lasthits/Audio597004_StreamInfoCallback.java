package com.gardaria.songs.lasthits;

/**
 * Shows the info of a track once its stream metadata has been read
 */
final class Audio597004_StreamInfoCallback implements StreamInfoTask.PlaylistCallback {
	final Audio597004 audio;
	final AudioItem item;

	Audio597004_StreamInfoCallback(
			final Audio597004 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Other codes leave lastBadHtml untouched, so it keeps the uri of the latest BAD_STATUS_LINE or
	 * NO_REPLY response.
	 */
	@Override
	public final void onResponse(final String uri, final int responseCode) {
		// only the responses with code BAD_STATUS_LINE or NO_REPLY are kept
		if (responseCode == StreamInfoTask.BAD_STATUS_LINE || responseCode == StreamInfoTask.NO_REPLY)
			audio.lastBadHtml = uri;
	}
}
