/*
 * A mutable record with no logic of its own; callers read and set its fields directly.
 */
package com.mivorio.dev872461.app995822;

/**
 * One entry of an AudioCacheMap. fileName is the remote file the entry stands for, the uri that is
 * its key, so AudioCacheService.getItemPath(fileName) gives the local copy's path.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName;
    /**
     * Starts at NONE.
     */
    public CacheState state = CacheState.NONE;
    /**
     * True while the local copy is complete and on disk.
     */
    public boolean available;
    /**
     * Path of the local copy; while it downloads, the partial file.
     */
    String path = "";
    /**
     * Set through setItemSize; the screens keep a track's resume position in it.
     */
    int size;

    /**
     * Package-private, so code outside the package gets entries only through empty().
     */
    CacheItem(String fileName)
    {
        this.fileName = fileName;
    }

    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
