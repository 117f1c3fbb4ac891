/*
 * TrackInfoListener that fills the activity's track-info fields from a lookup result and the item,
 * then closes dialog 3, clears the pending task and item, and shows dialog 2, as the show task
 * does.
 */
package com.mivorio.dev872461.app995822;

final class Audio553075_TrackInfoCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audio553075 audio;

    Audio553075_TrackInfoCallback(Audio553075 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result is treated as missing metadata, so artist, album and year become empty
        // strings rather than values left over from an earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
