/*
 * One object type serves as both the auto-snapping and the take-picture callback of the Scanbot
 * view, holding the fragment; startScanner creates a fresh instance for each registration.
 */
package de.telvito.tislog.mobile.camera.scanbot;

import de.telvito.tislog.mobile.scanbot.api.AutoSnappingCallback;
import de.telvito.tislog.mobile.scanbot.api.TakePictureCallback;

public final class ScanbotCallbacks implements AutoSnappingCallback, TakePictureCallback {
    public final ScanbotPreviewFragment fragment;

    public ScanbotCallbacks(ScanbotPreviewFragment fragment) {
        this.fragment = fragment;
    }
}
