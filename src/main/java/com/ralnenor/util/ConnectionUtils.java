/*
 * Asks the connectivity service for the active network. If that service is missing, it is treated
 * the same as having no network.
 */
package com.ralnenor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionUtils
{
    private ConnectionUtils()
    {
    }

    /** True when the device has no connected network. */
    public static boolean isDeviceOffline(final Context context)
    {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting counts as offline.
        return network == null || !network.isConnected();
    }
}
