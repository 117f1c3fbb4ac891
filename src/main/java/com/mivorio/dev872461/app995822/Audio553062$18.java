package com.mivorio.dev872461.app995822;

/**
 * Shows the track info dialog for an item with artist, album and year left blank.
 */
final class Audio553062$18 implements Runnable {
    final Audio553062 this$0;
    final AudioItem item;

    Audio553062$18(Audio553062 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
