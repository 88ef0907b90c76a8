package com.gardaria.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; a file that can't be read gives TrackMetadata.empty().
 * The descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
	AssetInfoTask(final TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
		try (AssetFileDescriptor file = files[0];
				MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackMetadata.fromTags(retriever);
		} catch (RuntimeException | IOException e) {
			return TrackMetadata.empty();
		}
	}
}
