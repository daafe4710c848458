/*
 * Checks the active network's capabilities for internet access. It returns false when there is no
 * connectivity service, no active network or no capabilities.
 */
package de.torralix.fleetbutler.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Tells whether the device has a network that reaches the internet right now.
 */
public class ConnectivityHelper {

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // NET_CAPABILITY_INTERNET means the network should reach the internet, not that this was
        // verified.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
