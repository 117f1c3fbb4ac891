/*
 * Static queries with a private constructor; each returns a constant, so callers' disabled
 * branches never run.
 */
package com.mivorio.dev872461.app995822;

/**
 * The audio screens' cache-sync settings. The app has no settings screen, so both stay on.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    /**
     * Whether a cache sync checks that each downloaded track's file is still there.
     */
    public static boolean isSyncEnabled() {
        return true;
    }

    /**
     * Whether a cache sync starts the downloads still queued.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
