package com.ixlelix.lagunikeardilaoffline;

/**
 * Takes the changes of a download cache's entries, keyed by URL.
 */
interface CacheListener {
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);
}
