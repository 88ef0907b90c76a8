package com.gardaria.songs.lasthits;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
	STREAM
}
