/*
 * maxFrequency reads one line from the sysfs file and returns it trimmed, but only if it parses as
 * a long. A missing file, an empty file or a non-number all give null, and the parsed value itself
 * is discarded.
 */
package de.telvito.tislog.mobile.tisdeviceidentifier;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The CPU readings of the device identifier.
 */
public final class CpuInfo {

    /** The maximum frequency of the first CPU in kHz, or null when it cannot be read as a number. */
    public static String maxFrequency() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            String value = reader.readLine().trim();
            Long.parseLong(value);
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /** Nothing to read: its one caller does not use a result. */
    public static void probe() {
    }
}
