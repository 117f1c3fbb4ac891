/*
 * Loads a saved cache map on the IntentService worker thread and answers with a local broadcast.
 * onHandleIntent reads the file into a fresh AudioCacheMap and registers it with AudioCacheService
 * only when cancelled is still false. It then chooses LOADED, CANCELLED, FILE_NOT_FOUND, or ERROR
 * for any other read or parse failure. FILENAME and MERGE_AND_DELETE always travel back in the
 * reply, so the receiver can match it to its request.
 */
package com.mivorio.dev872461.app995822;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map with
 * AudioCacheService under that name. MERGE_AND_DELETE goes back in the reply.
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA_FILENAME = "com.mivorio.dev872461.app995822.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev872461.app995822.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_LOADED = "com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is destroyed before a loaded map is registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        // onDestroy runs on the main thread while onHandleIntent may still be working on the
        // worker thread, which is why the flag is volatile. A read that has already started
        // finishes, but its map is not registered.
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        // ERROR is the default and stays the reply when an IOException or JSONException is caught.
        String reply = BROADCAST_ERROR;
        try
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getInitialCacheSize(), null);
            map.read(this, fileName);

            if (cancelled)
            {
                reply = BROADCAST_CANCELLED;
            }
            else
            {
                AudioCacheService.putCacheMap(fileName, map);
                reply = BROADCAST_LOADED;
            }
        }
        catch (FileNotFoundException e)
        {
            // This clause must come before the IOException one, since FileNotFoundException is a
            // subclass of IOException. A missing file therefore gets its own reply instead of
            // ERROR.
            reply = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }

        Intent b = new Intent(reply);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_FILENAME, fileName);
        b.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(b);
    }
}
