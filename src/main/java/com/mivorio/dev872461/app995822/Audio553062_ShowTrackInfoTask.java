/*
 * A Runnable that builds the track info view from the item alone. It removes the
 * getting-track-info dialog first and clears the screen's pendingTask and pendingItem. It then
 * takes the title and description from the item, empties the stream field, sets the scroll field
 * to 0 and sets showingTrackInfo before opening DIALOG_TRACK_INFO.
 */
package com.mivorio.dev872461.app995822;

/**
 * Shows the track info dialog for an item with artist, album and year left blank.
 */
final class Audio553062_ShowTrackInfoTask implements Runnable {
    final Audio553062 audio;
    final AudioItem item;

    Audio553062_ShowTrackInfoTask(Audio553062 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio553065.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio553065.DIALOG_TRACK_INFO);
    }
}
