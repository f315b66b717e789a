package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
final class ConnectivityUtils {

    // The application's context; set by AudioCacheService when it is created.
    static Context context;

    private ConnectivityUtils() {
    }

    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
