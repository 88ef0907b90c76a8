package com.gardaria.songs.lasthits;

import android.media.MediaMetadataRetriever;

/**
 * What was read about a track: the stream server's figures (status 0 is offline) and a description
 * (the stream's song title, or the file's own tags). empty() is the one instance meaning "nothing
 * was read"; callers test it by identity.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	int status;
	int currentListeners;
	int maxListeners;
	int peakListeners;
	int allTimeListeners;
	int bitrate;
	String description = "";

	static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The tags of the retriever's file: title, artist, album and year (those present, one a line)
	 * as the description, and the bitrate in kbps; status 1, as the file could be read.
	 */
	static TrackMetadata fromTags(final MediaMetadataRetriever retriever) {
		final TrackMetadata metadata = new TrackMetadata();
		metadata.status = 1;
		final StringBuilder description = new StringBuilder();
		for (final int key : new int[] { MediaMetadataRetriever.METADATA_KEY_TITLE,
				MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
				MediaMetadataRetriever.METADATA_KEY_YEAR }) {
			final String tag = retriever.extractMetadata(key);
			if (tag != null && tag.trim().length() > 0)
				description.append(description.length() > 0 ? "\n" : "").append(tag.trim());
		}
		metadata.description = description.toString();
		final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null)
			metadata.bitrate = Integer.parseInt(bitrate) / 1000;
		return metadata;
	}

	String getDescription() {
		return description;
	}
}
