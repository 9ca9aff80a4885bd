package com.ixlelix.lagunikeardilaoffline;

/**
 * A request to the download cache that waits for the cache service to connect; it is dropped
 * when the service goes away.
 */
final class CacheRequest {
}
