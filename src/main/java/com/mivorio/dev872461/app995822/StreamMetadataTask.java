/*
 * Supplies MetadataTask's fetch with a MediaMetadataRetriever read, then hands the tags and
 * callbacks to the shared deliverTags.
 */
package com.mivorio.dev872461.app995822;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URI: an http(s) URL or a file path.
 */
public class StreamMetadataTask extends MetadataTask<String, String[]> {
    private final MetadataCallbacks callbacks;

    public StreamMetadataTask(MetadataCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected String[] fetch(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Remote URLs use the overload that takes request headers, here an empty map; plain paths
        // use the one-argument form.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
        return readTags(retriever);
    }

    @Override
    protected void deliver(String[] tags) {
        deliverTags(callbacks, tags);
    }
}
