package com.gardaria.songs.lasthits;

/**
 * Implemented by AudioCacheService. StatusListener hears every status set on a cache entry.
 */
public interface AudioCacheCallback {
	interface StatusListener {
		/**
		 * filename is the entry's key, the track's source uri.
		 */
		void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
	}
}
