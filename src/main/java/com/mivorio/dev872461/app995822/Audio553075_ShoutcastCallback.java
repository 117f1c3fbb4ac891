/*
 * Dialogs.Callback bound to an activity and an audio item: Shoutcast info is passed with the item
 * to loadTrackInfo, and error codes -3 or -1 store their text in lastMetadataHtml; other codes are
 * ignored.
 */
package com.mivorio.dev872461.app995822;

final class Audio553075_ShoutcastCallback implements Dialogs.Callback
{
    final AudioItem item;
    final Audio553075 audio;

    Audio553075_ShoutcastCallback(Audio553075 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        audio.loadTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String text, int code) {
        if (code == -3 || code == -1)
            audio.lastMetadataHtml = text;
    }
}
