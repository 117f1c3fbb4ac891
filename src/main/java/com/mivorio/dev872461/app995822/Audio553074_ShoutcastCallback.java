/*
 * Routes the reply to a stream info request for one item back to the Audio553074 screen that made
 * it. A ShoutcastInfo is handed to showTrackInfo together with that item, and onError may record
 * the message on the screen.
 */
package com.mivorio.dev872461.app995822;

final class Audio553074_ShoutcastCallback implements Dialogs.Callback {
	final AudioItem item;
	final Audio553074 audio;

	Audio553074_ShoutcastCallback(Audio553074 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Only status codes -3 and -1 keep the message in lastHtml. Any other code leaves lastHtml as
	 * it was.
	 */
	@Override
	public final void onError(String errorMessage, int statusCode) {
		// keep the error text only for these two status codes
		if (statusCode == -3 || statusCode == -1) {
			audio.lastHtml = errorMessage;
		}

	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}
}
