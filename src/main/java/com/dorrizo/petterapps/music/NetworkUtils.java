/*
 * Reports whether an active network exists and is connected, using the ConnectivityManager of the
 * static context, which must be set before the first call.
 */
package com.dorrizo.petterapps.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static Context context;

    private NetworkUtils() {
    }

    static boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        return networkInfo != null && networkInfo.isConnected();
    }
}
