/*
 * A Runnable for a failed track info lookup on an Audio553074 screen. The screen is the toast's
 * context, and metadataTask and pendingItem stay as they were.
 */
package com.mivorio.dev872461.app995822;

import android.widget.Toast;

final class Audio553074_TrackInfoFailed implements Runnable {
	final Audio553074 audio;

	Audio553074_TrackInfoFailed(Audio553074 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the long failure toast is shown.
		audio.removeDialog(Audio553074.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
