/*
 * Keeps the screen and the item together so the reply to the request reaches the right place. A
 * ShoutcastInfo goes to the screen's showTrackInfo together with that item, and onError may store
 * error text on the screen.
 */
package com.mivorio.dev872461.app995822;

/**
 * Callback for a stream info request on one item.
 */
final class Audio553065_ShoutcastCallback implements Dialogs.Callback {
    final Audio553065 audio;
    final AudioItem item;

    Audio553065_ShoutcastCallback(Audio553065 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    final public void onError(String text, int code) {
        // Only codes -3 and -1 keep the returned text, and other errors are ignored.
        if(code == -3 || code == -1)
            audio.lastBadHtml = text;
    }

}
