package com.google.android.datatransport.cct.internal;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

/**
 * The app's network statics.
 */
public final class a {

    /** The transport of the network, or of the active network when it is null. */
    public static String I(ConnectivityManager connectivityManager, Network network) {
        try {
            if (network == null) {
                network = connectivityManager.getActiveNetwork();
            }
            if (network == null) {
                return "none";
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return "unknown";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return "bluetooth";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "vpn";
            }
        } catch (Exception e) {
            Log.e("NetworkUtil", "Failed to get the network type", e);
        }
        return "unknown";
    }
}
