package androidx.appcompat.app;

import android.os.VibrationEffect;

/**
 * Calls of newer platform APIs, kept apart from their callers.
 */
public final class y {

    /** A one-shot vibration; amplitude -1 is the device default. */
    public static VibrationEffect f(int amplitude, int duration) {
        return VibrationEffect.createOneShot(duration, amplitude);
    }
}
