/*
 * Single-method callback; implementers must handle a null argument.
 */
package com.mivorio.dev872461.app995822;

/**
 * Receives a track's tags; null when there are none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
