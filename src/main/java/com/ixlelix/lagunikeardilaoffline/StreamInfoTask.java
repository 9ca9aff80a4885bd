/*
 * Reads the tags of the URL passed to execute off the main thread. Whatever MediaMetadata.retrieve
 * returns is handed to the callback on the main thread.
 */
package com.ixlelix.lagunikeardilaoffline;

/**
 * Reads a remote track's tags.
 */
final class StreamInfoTask extends TrackInfoTask<String, MediaMetadata> {
    private final MetadataCallback callback;

    StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadata doInBackground(String... urls) {
        return MediaMetadata.retrieve(null, urls[0]);
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
