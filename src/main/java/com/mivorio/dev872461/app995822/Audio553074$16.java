package com.mivorio.dev872461.app995822;

final class Audio553074$16 implements Dialogs.Callback {
	final AudioItem val$item;
	final Audio553074 this$0;

	Audio553074$16(Audio553074 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	/**
	 * Only status codes -3 and -1 keep the message in lastHtml. Any other code leaves lastHtml as
	 * it was.
	 */
	@Override
	public final void onError(String errorMessage, int statusCode) {
		// keep the error text only for these two status codes
		if (statusCode == -3 || statusCode == -1) {
			this$0.lastHtml = errorMessage;
		}

	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
		this$0.showTrackInfo(val$item, trackInfo);
	}
}
