package de.telvito.tislog.mobile.tisdeviceidentifier;

import android.os.Build;

/**
 * Reads of the Build fields added in API 31.
 */
public final class BuildFields {

    public static String g() {
        return Build.SOC_MANUFACTURER;
    }

    public static String l() {
        return Build.SOC_MODEL;
    }

    public static String m() {
        return Build.SKU;
    }

    public static String n() {
        return Build.ODM_SKU;
    }
}
