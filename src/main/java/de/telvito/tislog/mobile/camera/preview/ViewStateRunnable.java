/*
 * Applies a view change to an ImageSaver's fragment. It touches views directly, so it must run on
 * the UI thread.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Zeigt bzw. verbirgt den Fortschritt während der Bildverarbeitung.
 */
public final class ViewStateRunnable implements Runnable {
    public final int action;
    @NonNull
    public final ImageSaver owner;

    public ViewStateRunnable(@NonNull ImageSaver owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            // Action 0 resets the overlay, hides the trigger and shows progress; any other value
            // only hides the progress view.
            case 0 -> {
                CameraPreviewFragment fragment = owner.fragment;
                fragment.overlayView.reset();
                fragment.triggerView.setVisibility(View.GONE);
                fragment.progressView.setVisibility(View.VISIBLE);
            }

            default -> owner.fragment.progressView.setVisibility(View.GONE);
        }
    }
}
