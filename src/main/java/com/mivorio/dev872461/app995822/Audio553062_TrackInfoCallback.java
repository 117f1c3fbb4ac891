/*
 * Takes the result of one item's track info lookup to the screen. onTrackInfo removes the
 * getting-track-info dialog and clears pendingTask and pendingItem. It takes artist, album and
 * year from the TrackInfo and title and description from the item, always empties
 * trackInfoShoutcast and resets trackInfoScrollY to 0. Only then does it open DIALOG_TRACK_INFO.
 */
package com.mivorio.dev872461.app995822;

/**
 * Fills the track info fields for one item, then shows the track info dialog.
 */
final class Audio553062_TrackInfoCallback implements TrackInfoListener {
    final Audio553062 audio;
    final AudioItem item;

    Audio553062_TrackInfoCallback(Audio553062 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(Audio553065.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blank rather than null.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(Audio553065.DIALOG_TRACK_INFO) runs.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio553065.DIALOG_TRACK_INFO);
    }
}
