package com.mivorio.dev872461.app995822;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio screens' player settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
