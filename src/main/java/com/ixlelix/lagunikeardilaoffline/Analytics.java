/*
 * Writes usage events to the Android log at info level under the tag "Analytics". The two methods
 * differ only in their "event:" or "detail:" prefix, and each joins its three strings with
 * slashes.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.util.Log;

/**
 * Records the app's usage events to the log.
 */
final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    static void trackDetailEvent(String category, String action, String label) {
        Log.i(TAG, "detail: " + category + " / " + action + " / " + label);
    }
}
