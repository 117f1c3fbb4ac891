/*
 * A callback pair: one method receives the parsed status, and the other signals that none could be
 * read.
 */
package com.mivorio.dev872461.app995822;

/**
 * Result of a ShoutcastInfoTask, on the UI thread.
 */
public interface ShoutcastInfoListener {
    void onShoutcastInfoReceived(ShoutcastInfo shoutcastInfo);

    void onShoutcastInfoFailed();
}
