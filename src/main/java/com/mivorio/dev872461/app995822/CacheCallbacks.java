package com.mivorio.dev872461.app995822;

/**
 * What the screens hold of the cache service while it is bound: AudioCacheService implements it.
 */
public interface CacheCallbacks
{
}
