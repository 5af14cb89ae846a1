package com.google.android.datatransport.cct.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission helpers: which permissions the manifest declares; the type of a network.
 */
public final class a {

    /** True when the manifest declares the permission. */
    public static boolean N(Context context, String permission) {
        return declared(context).contains(permission);
    }

    /** Those of the permissions that the manifest does not declare. */
    public static String[] K(Context context, String[] permissions) {
        List<String> declared = declared(context);
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!declared.contains(permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private static List<String> declared(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions == null ? new ArrayList<>() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException ex) {
            return new ArrayList<>();
        }
    }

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
