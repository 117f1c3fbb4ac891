/*
 * Runnable that shows track info from the item alone: it closes dialog 3, clears the pending task
 * and item, blanks artist, album, year and Shoutcast fields, resets the scroll position, then
 * shows dialog 2.
 */
package com.mivorio.dev872461.app995822;

final class Audio553075_ShowTrackInfoTask implements Runnable
{
    final Audio553075 audio;
    final AudioItem item;

    Audio553075_ShowTrackInfoTask(Audio553075 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
