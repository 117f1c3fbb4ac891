/*
 * A Runnable posted on the screen, which is also the toast's context. Unlike the track info
 * callbacks, it leaves pendingTask and pendingItem as they were.
 */
package com.mivorio.dev872461.app995822;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and reports failure in a long toast.
 */
final class Audio553062_TrackInfoFailed implements Runnable {
    final Audio553062 audio;

    Audio553062_TrackInfoFailed(Audio553062 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio553065.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
