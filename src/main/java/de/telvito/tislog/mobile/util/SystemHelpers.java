/*
 * Static helpers that read the app's own package info, a camera's sensor geometry and a network's
 * capabilities. The permission methods share one lookup of the requested permissions.
 * previewToSensor and sensorToImage both build on activeRegionFor, which crops the active array to
 * an output's aspect ratio, so coordinates map between preview pixels, sensor space and captured
 * images.
 */
package de.telvito.tislog.mobile.util;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission helpers (which permissions the manifest declares), the type of a network and camera geometry.
 */
public final class SystemHelpers {

    /** True when the manifest declares the permission. */
    public static boolean declaresPermission(Context context, String permission) {
        return declared(context).contains(permission);
    }

    /** Those of the permissions that the manifest does not declare. */
    public static String[] undeclaredPermissions(Context context, String[] permissions) {
        List<String> declared = declared(context);
        List<String> missing = new ArrayList<>();
        // Input order and duplicates are kept; a failed package lookup makes every permission
        // count as missing.
        for (String permission : permissions) {
            if (!declared.contains(permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /** The centred part of the sensor's active array (0-based) that an output of this aspect covers. */
    public static Rect activeRegionFor(CameraCharacteristics characteristics, Size output) {
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int width = active.width();
        int height = active.height();
        // Cross-multiplied in long to compare aspect ratios without division or int overflow; true
        // when the output is wider than the array.
        if ((long) output.getWidth() * height > (long) output.getHeight() * width) {
            // Wider output: the full width is used and the height is cropped to the middle. For a
            // 4000x3000 array and a 1280x720 output, 4000*720/1280 = 2250 rows are covered,
            // starting at (3000-2250)/2 = 375, giving (0, 375, 4000, 2625).
            int covered = (int) ((long) width * output.getHeight() / output.getWidth());
            return new Rect(0, (height - covered) / 2, width, (height - covered) / 2 + covered);
        }
        // Same or narrower aspect: the full height is used and the width is cropped; a 640x480
        // output on 4000x3000 covers 3000*640/480 = 4000 columns, the whole array.
        int covered = (int) ((long) height * output.getWidth() / output.getHeight());
        return new Rect((width - covered) / 2, 0, (width - covered) / 2 + covered, height);
    }

    /** A rectangle in preview pixels as sensor (active array) coordinates. */
    public static Rect previewToSensor(CameraCharacteristics characteristics, Size preview, Rect pixels) {
        Rect region = activeRegionFor(characteristics, preview);
        float scaleX = region.width() / (float) preview.getWidth();
        float scaleY = region.height() / (float) preview.getHeight();
        // Continuing the 1280x720 example, both scales are 3.125, so a pixel rectangle (100, 100,
        // 200, 200) becomes (313, 688, 625, 1000), because Math.round takes 312.5 up to 313.
        return new Rect(region.left + Math.round(pixels.left * scaleX), region.top + Math.round(pixels.top * scaleY),
                region.left + Math.round(pixels.right * scaleX), region.top + Math.round(pixels.bottom * scaleY));
    }

    /** A rectangle in sensor (active array) coordinates as pixels of an image of this size. */
    public static Rect sensorToImage(CameraCharacteristics characteristics, Size image, Rect sensor) {
        Rect region = activeRegionFor(characteristics, image);
        float scaleX = image.getWidth() / (float) region.width();
        float scaleY = image.getHeight() / (float) region.height();
        // The inverse mapping: sensor coordinates are made relative to the cropped region, then
        // scaled by image size over region size; points outside the region give negative or
        // oversized pixels.
        return new Rect(Math.round((sensor.left - region.left) * scaleX), Math.round((sensor.top - region.top) * scaleY),
                Math.round((sensor.right - region.left) * scaleX), Math.round((sensor.bottom - region.top) * scaleY));
    }

    private static List<String> declared(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none, so both this case and
            // a failed lookup yield an empty list.
            return info.requestedPermissions == null ? new ArrayList<>() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException ex) {
            return new ArrayList<>();
        }
    }

    /** The transport of the network, or of the active network when it is null. */
    public static String networkTransport(ConnectivityManager connectivityManager, Network network) {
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
            // The checks run in this order and the first match wins, so a network that reports
            // several transports is named by the earliest of them.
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
            // Any failure of the lookups is logged and reported as unknown, like a missing
            // capabilities object.
            Log.e("NetworkUtil", "Failed to get the network type", e);
        }
        return "unknown";
    }
}
