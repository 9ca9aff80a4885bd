/*
 * A callback told when the cache entry under a key changes status.
 */
package com.ixlelix.lagunikeardilaoffline;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
