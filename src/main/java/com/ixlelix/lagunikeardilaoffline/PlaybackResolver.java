package com.ixlelix.lagunikeardilaoffline;

/**
 * Looks up what a live stream is playing.
 */
final class PlaybackResolver {
    private PlaybackResolver() {
    }

    interface ResultListener {
        /**
         * The stream's status, or TrackInfo.empty() when it could not be had.
         */
        void onResult(TrackInfo trackInfo);

        /**
         * A status page that failed: code -1 when it could not be read, -3 when it could not be
         * parsed.
         */
        void onPath(String url, int code);
    }
}
