package com.ixlelix.lagunikeardilaoffline;

interface MetadataCallback {
    /**
     * @param metadata the track's tags, or null when none could be read
     */
    void onMetadata(MediaMetadata metadata);
}
