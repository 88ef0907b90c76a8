/*
 * Runnable that fills the Audio597004 track info fields from the item alone, leaving artist,
 * album, year and stream fields blank. It removes the progress dialog, invalidates the lookup task
 * and dismisses any open info dialog before showing TRACK_INFO_DIALOG.
 */
package com.gardaria.songs.lasthits;

/**
 * Shows the info of a track without metadata (title and description only)
 */
final class Audio597004_TrackInfoWithoutMetadata implements Runnable {
	final Audio597004 audio;
	final AudioItem item;

	Audio597004_TrackInfoWithoutMetadata(
			final Audio597004 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio597004.GETTING_TRACK_INFO);
		audio.invalidateTrackInfoTask();
		audio.dismissTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackCoverUri();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio597004.TRACK_INFO_DIALOG);
	}
}
