/*
 * A listener that gets the TrackInfo looked up for one item and shows it in the track info dialog
 * of an Audio553074 screen. On arrival it clears the screen's metadataTask and pendingItem and
 * copies artist, album and year from the TrackInfo. It always empties trackInfoShoutcast, resets
 * trackInfoScrollY to 0 and sets showingTrackInfo before opening DIALOG_TRACK_INFO.
 */
package com.mivorio.dev872461.app995822;

final class Audio553074_TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio553074 audio;

	Audio553074_TrackInfoCallback(Audio553074 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio553074.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Without a TrackInfo, artist, album and year are cleared so values from an earlier track
		// do not show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {

			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The item supplies the title and description whether or not a TrackInfo arrived. The
		// progress dialog is removed before the track info dialog is shown.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio553074.DIALOG_TRACK_INFO);
	}
}
