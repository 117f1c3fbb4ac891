package com.mivorio.dev872461.app995822;

final class Audio553074$18 implements Runnable {
	final AudioItem val$item;
	final Audio553074 this$0;

	Audio553074$18(Audio553074 audio553074, AudioItem item) {
		this$0 = audio553074;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// This matches the callback with no TrackInfo: only the item's title and description are
		// shown, and the other fields are cleared.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
