package com.ixlelix.lagunikeardilaoffline;

/**
 * The download cache's entry for one URL.
 */
public class CacheItem {
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    boolean downloaded;
    /**
     * Name of the downloaded file in the cache directory.
     */
    String fileName;
    /**
     * Bytes downloaded so far.
     */
    int progress;
    /**
     * Where playback was left, in milliseconds.
     */
    int position;

    /**
     * The one entry that stands for none.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
