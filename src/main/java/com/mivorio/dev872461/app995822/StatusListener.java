/*
 * Single-method callback that reports a cache entry's new state, keyed by the entry's uri.
 */
package com.mivorio.dev872461.app995822;

/**
 * Told of every change of an AudioCacheMap entry; file is the entry's uri.
 */
public interface StatusListener
{
    void onStatusChanged(String file, CacheItem.CacheState status);
}
