/*
 * A Runnable that opens the track info dialog of an Audio553074 screen for one item, using only
 * the item's own data. It first removes the getting-track-info dialog and clears the screen's
 * metadataTask and pendingItem, then fills the fields and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev872461.app995822;

final class Audio553074_ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio553074 audio;

	Audio553074_ShowTrackInfoTask(Audio553074 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches the callback with no TrackInfo: only the item's title and description are
		// shown, and the other fields are cleared.
		audio.removeDialog(Audio553074.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio553074.DIALOG_TRACK_INFO);
	}
}
