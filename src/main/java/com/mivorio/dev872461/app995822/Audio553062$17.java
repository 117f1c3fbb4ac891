package com.mivorio.dev872461.app995822;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio553062$17 implements TrackInfoListener {
    final Audio553062 this$0;
    final AudioItem item;

    Audio553062$17(Audio553062 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blank rather than null.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) runs.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
