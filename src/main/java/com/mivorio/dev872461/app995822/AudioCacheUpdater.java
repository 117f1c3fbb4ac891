/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent first looks for
 * the map AudioCacheService holds for the file. If there is none, it reads the file into a fresh
 * map. It then marks KEY as downloaded at PATH, writes the whole map back, and broadcasts SAVED,
 * CANCELLED or ERROR.
 */
package com.mivorio.dev872461.app995822;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev872461.app995822.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles AudioCacheService's SET_DOWNLOADED: records a finished download (KEY, PATH) in a cache
 * file other than the current one (AUDIO_CACHE_FILENAME): in its registered map if
 * AudioCacheService has one, else in the map read from the file, and writes the file. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev872461.app995822.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev872461.app995822.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev872461.app995822.extra.PATH";

    public static final String BROADCAST_SAVED = "com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set when the service is destroyed before an update is written.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Runs once per service instance, before any intent is handled, so the notification on
        // channel audio_cache is shown for every queued update.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_updating_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy()
    {
        // Set on the main thread and read on the worker thread, hence volatile. An update already
        // past the check still finishes.
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        // Stays ERROR when reading or writing throws IOException or JSONException.
        String reply = BROADCAST_ERROR;
        if (cancelled)
        {
            reply = BROADCAST_CANCELLED;
        }
        else
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                {
                    // A map built here has no RemovalCallback, so deletions of replaced files are
                    // not reported.
                    map = new AudioCacheMap(AudioCacheService.getInitialCacheSize(), null);
                    try
                    {
                        // Any read error other than a missing file skips the update and leaves
                        // ERROR as the reply.
                        map.read(this, fileName);
                    }
                    catch (FileNotFoundException e)
                    {
                        // The download starts a new cache file
                    }
                }

                // setItemPath goes first and deletes any earlier local file for the key; then
                // available and DOWNLOADED are set, each reporting to statusListener only on a
                // real change. A null PATH skips the path step but still marks the key downloaded.
                // A null KEY makes all three calls do nothing, yet the file is still rewritten.
                map.setItemPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);

                // The whole map is written, not just this key, so the other items read from the
                // file are written back unchanged.
                map.write(this, fileName);
                reply = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }

        // The reply carries the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        Intent b = new Intent(reply);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(b);
    }
}
