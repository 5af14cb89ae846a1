/*
 * Implements pinch-to-zoom for the preview. onScaleBegin records the current zoomFactor as
 * scaleFactor, and each onScale sets zoomFactor to that base times the detector's scale factor.
 * The result is clamped between 1 and the camera's maximum digital zoom, applied to the preview
 * builder and reissued as the repeating request. Both callbacks do nothing unless a preview
 * request and a capture session exist and captureState is STATE_IDLE.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;

public final class ZoomGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    public final CameraPreviewFragment fragment;

    public ZoomGestureListener(CameraPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector) {
        if(fragment.previewRequest != null && fragment.captureSession != null && fragment.captureState == CameraPreviewFragment.STATE_IDLE) {
            final Float maxDigitalZoom = fragment.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

            if(maxDigitalZoom == null)
                return false;

            final float scale = detector.getScaleFactor();

            if(scale > 1.0f) {
                // For example, with a base of 2.0, a gesture factor of 1.5 and a maximum of 4 this
                // gives 3.0, while a factor of 0.4 gives 0.8, which is raised to 1.0.
                fragment.zoomFactor = fragment.scaleFactor * scale;
                fragment.zoomFactor = Math.min(fragment.zoomFactor, maxDigitalZoom);
            } else {
                fragment.zoomFactor = fragment.scaleFactor * scale;
                fragment.zoomFactor = Math.max(fragment.zoomFactor, 1.0f);
            }

            fragment.applyZoom(fragment.previewRequestBuilder);
            fragment.previewRequest = fragment.previewRequestBuilder.build();

            try {
                // Errors from replacing the repeating request are only logged; zoomFactor keeps
                // the new value.
                fragment.captureSession.setRepeatingRequest(fragment.previewRequest, new CaptureResultCallback(fragment), fragment.cameraHandler);
            } catch (Exception err) {
                Log.e("CameraPreviewFragment", "onScale(): Error", err);
            }
        }

        // Returning false leaves the event unhandled, so the detector keeps accumulating from the
        // gesture start and the scale factor stays relative to scaleFactor.
        return false;
    }

    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
        // Returning false here stops the detector from continuing the gesture, so no onScale calls
        // follow.
        if(fragment.previewRequest == null || fragment.captureSession == null || fragment.captureState != CameraPreviewFragment.STATE_IDLE)
            return false;

        final Float maxDigitalZoom = fragment.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        if(maxDigitalZoom == null)
            return false;

        fragment.scaleFactor = fragment.zoomFactor;

        return true;
    }

    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector) {

    }
}
