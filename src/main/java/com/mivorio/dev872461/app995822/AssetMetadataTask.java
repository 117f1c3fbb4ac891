/*
 * Reads the tags of one asset track for MetadataTask and passes them on to the callbacks given at
 * construction. fetch builds the String[] of tags with readTags, and deliver forwards that array
 * with the callbacks to deliverTags.
 */
package com.mivorio.dev872461.app995822;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track shipped in the app's assets, then closes its descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final MetadataCallbacks callbacks;

    public AssetMetadataTask(MetadataCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected String[] fetch(AssetFileDescriptor asset) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset descriptor can be a slice of a larger file, so the start offset and length
            // limit reading to this track's bytes.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } finally {
            // Runs whether setDataSource or readTags succeeds or throws, so the descriptor cannot
            // be used again after fetch.
            asset.close();
        }
    }

    @Override
    protected void deliver(String[] tags) {
        deliverTags(callbacks, tags);
    }
}
