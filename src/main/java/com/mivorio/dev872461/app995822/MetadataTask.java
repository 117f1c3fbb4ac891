/*
 * Subclasses supply fetch and deliver. doInBackground runs fetch on the first source and turns any
 * exception into null, and onPostExecute passes the result to deliver. Both are final, so every
 * subclass keeps the rule that failure arrives as null. readTags and deliverTags serve the
 * subclasses whose result is a tag array.
 */
package com.mivorio.dev872461.app995822;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * A track-info fetch off the UI thread. The screens keep the running one so that they can cancel
 * it; a cancelled task hands on nothing.
 */
public abstract class MetadataTask<Source, Result> extends AsyncTask<Source, Void, Result> {
    private static final String TAG = "MetadataTask";

    /**
     * Fetches the result for the source off the UI thread; null or an exception means failure.
     */
    protected abstract Result fetch(Source source) throws Exception;

    /**
     * Hands the result on, on the UI thread; null when the fetch failed.
     */
    protected abstract void deliver(Result result);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Source... sources) {
        try {
            // Only the first source is used; with none, the index exception is caught and the
            // result is null.
            return fetch(sources[0]);
        } catch (Exception e) {
            Log.w(TAG, "Unable to get the track info", e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        deliver(result);
    }

    /**
     * Title, album, artist and year of the retriever's source, then releases the retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever) throws IOException {
        try {
            // The order (title, album, artist, year) matches the parameters of onMetadataReceived,
            // which deliverTags fills by position.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // The retriever is released even when extraction throws.
            retriever.release();
        }
    }

    static void deliverTags(MetadataCallbacks callbacks, String[] tags) {
        // A null array means the fetch failed; single tags inside a non-null array can still be
        // null.
        if (tags != null) {
            callbacks.onMetadataReceived(tags[0], tags[1], tags[2], tags[3]);
        } else {
            callbacks.onMetadataFailed();
        }
    }
}
