/*
 * Saves a registered cache map to its file on the IntentService worker thread and replies with a
 * local broadcast that carries FILENAME. onHandleIntent looks the map up in AudioCacheService and
 * then chooses the reply. It sends CANCELLED if onDestroy has already run and SAVED after a
 * successful write. It sends ERROR when no map is registered under the name or when the write
 * throws.
 */
package com.mivorio.dev872461.app995822;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.mivorio.dev872461.app995822.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set when the service is destroyed before a save is written.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Runs once per service instance, before any intent is handled, so the notification on
        // channel audio_cache is shown for every queued save.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy()
    {
        // Set on the main thread and read on the worker thread, hence volatile. A write that has
        // already started still finishes.
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The lookup comes before the cancelled check, so a cancelled request still fetches the
        // map but never writes it.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        String reply = BROADCAST_ERROR;
        if (cancelled)
        {
            reply = BROADCAST_CANCELLED;
        }
        else if (map != null)
        {
            try
            {
                map.write(this, fileName);
                reply = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }

        Intent b = new Intent(reply);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(b);
    }
}
