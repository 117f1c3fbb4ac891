/*
 * Answers whether audio caching is on: isCacheEnabled returns true on every call.
 */
package com.mivorio.dev872461.app995822;

/**
 * The app-wide audio cache switch. The app has no settings screen, so caching stays on.
 */
public class AudioCachePrefsHolder
{
    public static boolean isCacheEnabled()
    {
        return true;
    }
}
