/*
 * One outcome per fetch: tags on success, onMetadataFailed otherwise. MetadataTask.deliverTags
 * picks between them by whether the tag array is null.
 */
package com.mivorio.dev872461.app995822;

/**
 * Result of an AssetMetadataTask or StreamMetadataTask, on the UI thread. A tag the file does
 * not have is null.
 */
public interface MetadataCallbacks {
    void onMetadataReceived(String title, String album, String artist, String year);

    void onMetadataFailed();
}
