/*
 * Runnable posted to the UI thread to act on a Scanbot fragment: INITIAL_STATE reruns
 * startScanner, 1 and 2 step the zoom up or down, and any other value redoes the container layout.
 */
package de.telvito.tislog.mobile.camera.scanbot;

public final class PreviewTask implements Runnable {
    public final int action;
    public final ScanbotPreviewFragment fragment;

    public PreviewTask(ScanbotPreviewFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        switch (action) {
            case ScanbotPreviewFragment.INITIAL_STATE: {
                fragment.startScanner();
                break;
            }
            case 1: {
                if (fragment.scanbotView == null) {
                    // The zoom call has already been answered, so only a pending capture hears of it.
                    if (fragment.pendingCapture != null) {
                        fragment.pendingCapture.reject("CameraView not ready", null, null);
                    }
                } else {
                    // Steps of 0.1 are clamped to 0.0–1.0; from 0.95 this gives min(1.05, 1.0) =
                    // 1.0, so repeated taps stop at the limit.
                    fragment.zoomLevel = Math.min(fragment.zoomLevel + 0.1f, 1.0f);
                    fragment.scanbotView.setZoom(fragment.zoomLevel);
                }
                break;
            }
            case 2: {
                if (fragment.scanbotView == null) {
                    if (fragment.pendingCapture != null) {
                        fragment.pendingCapture.reject("CameraView not ready", null, null);
                    }
                } else {
                    // Mirror of the zoom-in step: from 0.05 this gives max(-0.05, 0.0) = 0.0.
                    fragment.zoomLevel = Math.max(fragment.zoomLevel - 0.1f, 0.0f);
                    fragment.scanbotView.setZoom(fragment.zoomLevel);
                }
                break;
            }
            default: {
                fragment.layoutPreview();
                break;
            }
        } // end switch
    }
}
