package com.gardaria.songs.lasthits;

/**
 * Shows the info of a track without metadata (title and description only)
 */
final class Audio597004$18 implements Runnable {
	final Audio597004 audio;
	final AudioItem item;

	Audio597004$18(
			final Audio597004 audio0,
			final AudioItem i) {
		audio = audio0;
		item = i;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.invalidateTrackInfoTask();
		audio.dismissTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Only title and description are known here. The rest is cleared so fields from an earlier
		// track don't show.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackCoverUri();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
