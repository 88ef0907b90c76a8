package com.gardaria.songs.lasthits;

/**
 * One entry of an AudioCacheMap. available is the cached mark: the file named by filename has
 * been downloaded. progress is the playback position kept for the track.
 */
public class CacheItem {
	public enum CacheItemStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public String filename = "";
	public CacheItemStatus status = CacheItemStatus.NONE;
	public boolean available;
	public int progress;

	/**
	 * One shared entry standing for "not in the map"; callers only read it.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
