/*
 * Animator listener that invalidates the overlay's frame view on each animation frame, so corner
 * points moved by the animation are redrawn.
 */
package de.telvito.tislog.mobile.docscanner.api.view;

import android.animation.ValueAnimator;

public final class OverlayUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final DocScannerOverlayView overlay;

    public OverlayUpdateListener(DocScannerOverlayView overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        overlay.frameView.invalidate();
    }
}
