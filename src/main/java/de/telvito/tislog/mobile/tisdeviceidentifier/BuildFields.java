/*
 * Each method returns one Build constant directly. Callers must check the API level first, because
 * these fields do not exist on older devices.
 */
package de.telvito.tislog.mobile.tisdeviceidentifier;

import android.os.Build;

/**
 * Reads of the Build fields added in API 31.
 */
public final class BuildFields {

    public static String socManufacturer() {
        return Build.SOC_MANUFACTURER;
    }

    public static String socModel() {
        return Build.SOC_MODEL;
    }

    public static String sku() {
        return Build.SKU;
    }

    public static String odmSku() {
        return Build.ODM_SKU;
    }
}
