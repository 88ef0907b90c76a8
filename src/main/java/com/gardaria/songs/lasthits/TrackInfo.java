package com.gardaria.songs.lasthits;

/**
 * The tags of a track shown in the info dialog.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
