/*
 * Answers whether the device has a connected network, using the ConnectivityManager of the context
 * that init must store before isNetworkAvailable is first called.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil {
    private static Context context;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        // Stores the application context, not the one passed in, so this static field never holds
        // that caller's context.
        ConnectivityUtil.context = context.getApplicationContext();
    }

    /**
     * Whether the device is connected to a network now.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
