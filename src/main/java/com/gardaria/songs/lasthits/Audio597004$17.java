package com.gardaria.songs.lasthits;

/**
 * Shows the info of a track once it has been looked up
 */
final class Audio597004$17 implements TrackInfoListener {
	final Audio597004 audio;
	final AudioItem item;

	Audio597004$17(
			final Audio597004 audio0,
			final AudioItem i) {
		audio = audio0;
		item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.invalidateTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, so a value from an earlier track is never shown.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackCoverUri();
		audio.showingTrackInfo = true;
		audio.dismissTrackInfoDialog();
		audio.showDialog(2);
	}
}
