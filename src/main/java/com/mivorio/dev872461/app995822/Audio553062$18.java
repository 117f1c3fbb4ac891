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
        Audio553062.access$4500(this$0);
        // Here access$4700 runs before the fields and showingTrackInfo are set.
        Audio553062.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio553062.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
