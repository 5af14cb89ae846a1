/*
 * Flips the preview's mode switch on each click; setChecked then notifies any checked-change
 * listener registered on the switch.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Listener des Scan/Bild-Toggle.
 */
public final class SwitchToggleListener implements View.OnClickListener {
    public final CameraPreviewFragment preview;

    public SwitchToggleListener(@NonNull CameraPreviewFragment preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(@NonNull View v) {
        preview.modeSwitch.setChecked(!preview.modeSwitch.isChecked());
    }
}
