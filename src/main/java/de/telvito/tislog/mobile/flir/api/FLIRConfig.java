/*
 * Holds size limits and a target position and size for the FLIR API, with -1 in each field until
 * set; toBundle copies all five into a Bundle under keys equal to the field names.
 */
package de.telvito.tislog.mobile.flir.api;

import android.os.Bundle;

public final class FLIRConfig {
    public int maxWidth = -1;
    public int maxHeight = -1;

    public float targetX = -1;
    public float targetY = -1;
    public float targetSize = -1;

    public final Bundle toBundle() {
        Bundle result = new Bundle();

        result.putInt("maxWidth", maxWidth);
        result.putInt("maxHeight", maxHeight);

        result.putFloat("targetX", targetX);
        result.putFloat("targetY", targetY);
        result.putFloat("targetSize", targetSize);

        return result;
    }
}
