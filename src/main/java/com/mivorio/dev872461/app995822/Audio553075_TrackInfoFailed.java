/*
 * Runnable for a failed lookup: it closes dialog 3 and shows a long toast, and unlike the other
 * handlers it leaves the pending task and item fields untouched.
 */
package com.mivorio.dev872461.app995822;

import android.widget.Toast;

final class Audio553075_TrackInfoFailed implements Runnable
{
    final Audio553075 audio;

    Audio553075_TrackInfoFailed(Audio553075 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
