/*
 * Turns the scan/photo switch into the scanner helper's state value (1 when checked, 2 when not)
 * and asks the preview to redraw its document overlay.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.widget.CompoundButton;

import androidx.annotation.NonNull;

/**
 * Listener des Scan/Bild-Switch.
 */
public final class ModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final CameraPreviewFragment preview;

    public ModeSwitchListener(@NonNull CameraPreviewFragment preview) {
        this.preview = preview;
    }

    @Override
    public final void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
        DocScannerHelper helper = preview.scanSettings;
        // 1: Scan aktiv, 2: Scan aus
        helper.state = isChecked
            ? 1
            : 2;
        // The overlay is redrawn, with null as the argument, after every checked-state change this
        // listener receives.
        preview.updateDocumentOverlay(null);
    }
}
