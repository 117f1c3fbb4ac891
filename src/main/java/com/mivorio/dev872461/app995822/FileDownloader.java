/*
 * Downloads one URI to a file path per queued intent on the IntentService worker thread, and
 * reports each stage as a local broadcast: downloading, progress, downloaded, cancelled or error.
 * Each broadcast carries the request's extras. Cancel intents take effect at once in
 * onStartCommand on the main thread. There they are matched against the fromUri and timestamp of
 * the running request, and they set the shared cancelled flags that the progress callback hands
 * back to Downloader. A full Wi-Fi lock is held for the length of each transfer and released in a
 * finally block.
 */
package com.mivorio.dev872461.app995822;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    // actions
    private static final String ACTION_CANCEL = "com.mivorio.dev872461.app995822.FileDownloader.action.CANCEL";

    // extras
    static final String EXTRA_FROM_URI = "com.mivorio.dev872461.app995822.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev872461.app995822.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev872461.app995822.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev872461.app995822.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev872461.app995822.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev872461.app995822.extra.TIMESTAMP";

    // broadcasts
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev872461.app995822.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev872461.app995822.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app995822.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev872461.app995822.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app995822.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev872461.app995822.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev872461.app995822.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev872461.app995822.extra.ERROR_MESSAGE";


    /**
     * Set in onCreate and used by every broadcast method, so broadcasts need onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because the worker thread writes fromUri and timestamp, which the main
     * thread reads. The main thread writes cancelled, which the worker thread reads.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;


    /**
     * Bridges Downloader's callbacks to PROGRESS broadcasts for one request. Its cancelled flag is
     * set from the main thread.
     */
    final class ProgressBroadcaster implements Downloader.ProgressListener
    {
        private long totalBytes;
        private Intent intent;
        private String fromUri;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize()
        {
            // Uses 5% of the total size, but never less than 2 MiB. A 100 MB file gives 5 MB
            // chunks. A 10 MB file would give 0.5 MB, so it uses 2097152. Before setTotalBytes is
            // called, totalBytes is 0, so it also uses 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no more progress is broadcast. The return value tells Downloader
            // that a cancel was asked for.
            if(!cancelled)
            {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }
    }

    /**
     * Replaced for each download and never cleared, so a cancel reaches whichever listener was
     * created last.
     */
    ProgressBroadcaster progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a download still in progress, because the next onProgress call returns true.
        cancelled = true;
        if(progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // Non-cancel intents skip this block. Cancel intents are still passed to super below,
            // so they are queued behind pending work.
            if(action != null && action.equals(ACTION_CANCEL))
            {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale only if both timestamps are set and it predates the current
                // request; a cancel stamped 100 against a download stamped 200 is ignored.
                boolean valid = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);

                // A null URI cancels whatever is running. An empty URI never matches. Otherwise
                // the URI must equal the running request's URI and pass the timestamp check.
                if(cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && valid))
                {
                    cancelled = true;
                    if(progressListener != null) progressListener.cancelled = true;

                    broadcastCancelled(fromUri, intent);

                    // Stopping the service also ends the requests still queued.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops
        // once the requests before it have run.
        if(ACTION_CANCEL.equals(intent.getAction())) return;

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no OVERWRITE extra, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Reports the request's own URI, which may be null, with a generic invalid-parameters
        // message.
        if(fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins over a completed transfer. A null file with no cancel means an error was
        // already broadcast, so nothing more is sent.
        if(cancelled)
        {
            broadcastCancelled(fromUri, intent);
        }
        else if(file != null)
        {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false and it
     * already exists. Returns null after an IOException. The IllegalArgumentException is not
     * caught here and leaves onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        File file = null;

        if(fromUri == null || toPath == null) return null;

        File f = new File(toPath);
        // When toPath is a directory, the file name is guessed from the URL alone, with no content
        // disposition or MIME type.
        if(f.isDirectory())
        {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename != null)
            {
                f = new File(f, filename);
            }
            else
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // Without overwrite, an existing file is returned untouched, with no DOWNLOADING
        // broadcast, and onHandleIntent then reports it as downloaded.
        if(overwrite || !f.exists())
        {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try
            {
                if(wifiLock != null)
                {
                    // Not reference counted, so the single release in finally frees the lock no
                    // matter how often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        // If acquiring fails, the error is only logged and the download goes ahead
                        // without the lock.
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e)
                    {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, f.getAbsolutePath(), intent);

                // Copies the request so progress broadcasts carry its extras, and keeps the
                // listener in a field so cancel and onDestroy can flag it; a cancel that came
                // before it was created is carried over.
                progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
                progressListener.cancelled = cancelled;

                Downloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);
                // Reached only when download returns normally. A cancelled transfer still sets
                // file, and onHandleIntent sorts that out by checking cancelled first.
                file = f;
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // Returns null, because file stays null.
                broadcastError(fromUri, e.getMessage(), intent);
            }
            finally
            {
                // The isHeld check covers the case where acquire threw and no lock was taken.
                if(wifiLock != null && wifiLock.isHeld())
                {
                    wifiLock.release();
                }
            }
        }
        else
        {
            file = f;
        }

        return file;
    }


    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_CANCELLED);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get every extra of the request, and the fields added after it replace
        // same-named request extras. A cancel of all downloads may come with no extras at all.
        if(intent != null && intent.getExtras() != null) b.putExtras(intent.getExtras());
        b.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(b);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies request extras only when there are some, then adds the error message.
        if(intent != null && intent.getExtras() != null) b.putExtras(intent.getExtras());
        b.putExtra(EXTRA_FROM_URI, fromUri);
        b.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(b);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_DOWNLOADED);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds the final absolute path under the same EXTRA_TO_PATH key, replacing the requested
        // path, which may have been a directory.
        if(intent != null) b.putExtras(intent.getExtras());
        b.putExtra(EXTRA_FROM_URI, fromUri);
        b.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(b);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_DOWNLOADING);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent before the transfer starts, with the resolved absolute target path.
        if(intent != null) b.putExtras(intent.getExtras());
        b.putExtra(EXTRA_FROM_URI, fromUri);
        b.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(b);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_PROGRESS);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) b.putExtras(intent.getExtras());
        b.putExtra(EXTRA_FROM_URI, fromUri);
        // Both values are longs in bytes. The total is whatever Downloader passed to
        // setTotalBytes, or 0 if it never did.
        b.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        b.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(b);
    }
}
