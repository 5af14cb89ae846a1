/*
 * Passes every touch on the view to the ScaleGestureDetector, which turns two-finger pinches into
 * scale callbacks.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Ermöglicht analoges Zoomen per zwei Finger (pinch).
 */
public final class ZoomTouchListener implements View.OnTouchListener {
    public final ScaleGestureDetector scaleDetector;

    public ZoomTouchListener(@NonNull ScaleGestureDetector detector) {
        scaleDetector = detector;
    }

    @Override
    public final boolean onTouch(@NonNull View v, @NonNull MotionEvent e) {
        // Returns the detector's result, which tells the view whether the event was consumed.
        return scaleDetector.onTouchEvent(e);
    }
}
