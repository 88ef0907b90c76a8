package com.gardaria.songs.lasthits;

/**
 * Shows the info of a track once it has been looked up
 */
final class Audio597004_TrackInfoListener implements TrackInfoListener {
	final Audio597004 audio;
	final AudioItem item;

	Audio597004_TrackInfoListener(
			final Audio597004 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(Audio597004.GETTING_TRACK_INFO);
		audio.invalidateTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null result still opens the TRACK_INFO_DIALOG, with artist, album and year blank.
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
		audio.showDialog(Audio597004.TRACK_INFO_DIALOG);
	}
}
