package com.mivorio.dev872461.app995822;

/**
 * The app-wide audio cache switch. Caching is on unless switched off here.
 */
public class AudioCachePrefsHolder
{
    private static boolean cacheEnabled = true;

    public static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }
}
