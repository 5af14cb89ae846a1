/*
 * createOneShot takes the duration first, so this wrapper swaps the order: callers pass the
 * amplitude, then the duration.
 */
package de.telvito.tislog.mobile.device;

import android.os.VibrationEffect;

/**
 * Calls of newer platform APIs, kept apart from their callers.
 */
public final class VibrationCompat {

    /** A one-shot vibration; amplitude -1 is the device default. */
    public static VibrationEffect oneShot(int amplitude, int duration) {
        return VibrationEffect.createOneShot(duration, amplitude);
    }
}
