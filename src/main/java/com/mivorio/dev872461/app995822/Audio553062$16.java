package com.mivorio.dev872461.app995822;

/**
 * Callback for a stream info request on one item.
 */
final class Audio553062$16 implements Dialogs.Callback {
    final Audio553062 this$0;
    final AudioItem item;

    Audio553062$16(Audio553062 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    final public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this$0.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    final public void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text, and other errors are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

}
