package com.mivorio.dev872461.app995822;

import android.widget.Toast;

final class Audio553074$19 implements Runnable {
	final Audio553074 this$0;

	Audio553074$19(Audio553074 audio553074) {
		this$0 = audio553074;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the long failure toast is shown.
		this$0.removeDialog(3);
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
