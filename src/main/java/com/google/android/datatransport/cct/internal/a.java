package com.google.android.datatransport.cct.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission helpers: which permissions the manifest declares.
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
}
