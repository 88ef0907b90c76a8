package com.gardaria.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a uri (a remote file); a track that can't be read gives
 * TrackMetadata.empty().
 */
final class UrlInfoTask extends TrackInfoLoader<String> {
	UrlInfoTask(final TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(final String... uris) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackMetadata.fromTags(retriever);
		} catch (RuntimeException | IOException e) {
			return TrackMetadata.empty();
		}
	}
}
