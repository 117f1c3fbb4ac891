/*
 * Supplies the audio screens' player setting without reading any stored preference; the private
 * constructor keeps the class static-only.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;

/**
 * The audio screens' player settings. The app has no settings screen, so the player type stays
 * STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is unused, and every caller gets STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
