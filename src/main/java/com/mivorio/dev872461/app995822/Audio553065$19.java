package com.mivorio.dev872461.app995822;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure in a long toast.
 */
final class Audio553065$19 implements Runnable {
    final Audio553065 this$0;

    Audio553065$19(Audio553065 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
