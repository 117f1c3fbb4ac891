/*
 * Only a container for Callback; the private constructor leaves it with no instances.
 */
package com.mivorio.dev872461.app995822;

/**
 * Holds the callback of a stream info request made for a track-info dialog.
 */
public final class Dialogs {
    private Dialogs() {
    }

    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

        void onError(String text, int code);
    }
}
