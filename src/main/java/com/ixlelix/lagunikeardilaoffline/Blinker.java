package com.ixlelix.lagunikeardilaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread once task is posted, until its callbacks are
 * removed. running is kept by the caller.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable task;
    boolean running;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
