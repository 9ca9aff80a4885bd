/*
 * Reads the tags of one bundled track through MediaMetadata and hands the result to a
 * MetadataCallback.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled track's tags.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor passed to the task is read.
        return MediaMetadata.retrieve(afds[0], null);
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        // The callback receives whatever retrieve returned.
        callback.onMetadata(metadata);
    }
}
