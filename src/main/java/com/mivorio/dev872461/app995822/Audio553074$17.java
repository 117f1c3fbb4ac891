package com.mivorio.dev872461.app995822;

final class Audio553074$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio553074 this$0;

	Audio553074$17(Audio553074 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		// Without a TrackInfo, artist, album and year are cleared so values from an earlier track
		// do not show.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {

			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		// The item supplies the title and description whether or not a TrackInfo arrived. Dialog 3
		// is removed before dialog 2 is shown.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
