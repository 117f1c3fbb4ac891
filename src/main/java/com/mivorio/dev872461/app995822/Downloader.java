/*
 * download sends the request, then rejects a non-2xx status or an unacceptable content type before
 * any file is created. It copies the body in 8 KB reads, calling onProgress whenever at least
 * chunkSize new bytes have arrived and once more for the remainder. The inner finally closes the
 * file and deletes it unless the copy completed; the outer one always disconnects.
 */
package com.mivorio.dev872461.app995822;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches an http(s) URL into a file, reporting the progress every chunk.
 */
public final class Downloader
{
    public interface ProgressListener
    {
        /**
         * Bytes between two progress reports; asked once the total is set.
         */
        int getChunkSize();

        /**
         * The length the server gives, or 0 when it gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader()
    {
    }

    /**
     * Returns when the file is complete or the listener cancelled; a cancelled or failed download
     * leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode sends the request; a throw here comes before the file exists, so
            // there is nothing to delete.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);

            // "text/html; charset=utf-8" is checked as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null)
            {
                // Lowercased with Locale.US, so the unacceptable set must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }

            // getContentLength gives -1 for an unknown length, which becomes 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // Asked after setTotalBytes so that the listener can size chunks from the total; a
            // chunk size of 0 or less reports after every read.
            int chunkSize = listener.getChunkSize();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean complete = false;
            try
            {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Example: chunkSize 100000 with full 8192-byte reads reports first after 13
                    // reads, at 106496 bytes, and next at 212992.
                    if (progressBytes - reportedBytes >= chunkSize)
                    {
                        reportedBytes = progressBytes;
                        // The return leaves complete false, so the finally deletes the partial
                        // file.
                        if (listener.onProgress(progressBytes))
                            return;
                    }
                }
                // A last report only when bytes arrived since the previous one; cancelling here
                // still deletes the finished file.
                if (progressBytes > reportedBytes && listener.onProgress(progressBytes))
                    return;

                complete = true;
            }
            finally
            {
                out.close();
                if (!complete)
                    to.delete();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
