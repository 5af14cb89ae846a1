/*
 * Performs one numbered action on a CameraPreviewFragment inside run(), so the same Runnable type
 * can be posted to the UI thread or to the camera handler. The actions read and write the target's
 * fields directly: capture state, zoom factor, the current preview request and session, the
 * pending plugin call, and the trigger and progress views. Some actions post a follow-up instance
 * to the UI thread. LOADING_FINISHED leads to SHOW_MODE_SWITCH, and the capture and image timeouts
 * hide the views. The precapture, capture and autofocus timeouts check captureState first, so one
 * that fires after the capture has moved on does nothing.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraPlugin;

/**
 * Bündelt die Aktionen der Camera2-Vorschau, die auf dem Kamera-Handler oder dem UI-Thread laufen.
 */
public final class CameraActionRunnable implements Runnable  {

    /**
     * Besides these named codes, the switch handles 7, 9, 10, 11, 14, 15 and 17, and each of them
     * only hides the trigger view. Any code without its own case, RESTART_FINISHED among them,
     * updates the layout.
     */
    public static final int LOADING_FINISHED = 0;
    public static final int APPLY_SETTINGS = 1;
    public static final int SHOW_MODE_SWITCH = 2;
    public static final int ZOOM_OUT = 3;
    public static final int ZOOM_IN = 4;
    public static final int UPDATE_LAYOUT = 5;
    public static final int SHOW_TRIGGER = 6;
    public static final int PRECAPTURE_TIMEOUT = 8;
    public static final int CAPTURE_TIMEOUT = 12;
    public static final int IMAGE_TIMEOUT = 13;
    public static final int AUTOFOCUS_TIMEOUT = 16;
    public static final int HIDE_TRIGGER = 18;
    public static final int HIDE_TRIGGER_AND_PROGRESS = 19;
    public static final int RESTART_FINISHED = 20;

    /**
     * Set once at construction, so each different action needs its own instance.
     */
    public final int action;
    @NonNull
    public final CameraPreviewFragment target;

    public CameraActionRunnable(@NonNull CameraPreviewFragment target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override

    public final void run() {
        // captureState: 0 = Vorschau, 1 = warten auf Autofokus, 2/3 = Belichtungsmessung, 4 = Aufnahme läuft
        switch (action) {

            case LOADING_FINISHED -> {
                // Cleared on whichever thread runs this action, before any UI follow-up is posted.
                target.scannerBusy = false;

                Activity activity = target.getActivity();
                // The mode switch is revealed only when an activity exists and progressView is
                // set, because SHOW_MODE_SWITCH writes to that view.
                if (null != activity && null != target.progressView) {
                    activity.runOnUiThread(
                        new CameraActionRunnable(target, SHOW_MODE_SWITCH)
                    );
                }
            }

            case APPLY_SETTINGS -> {
                // Reopening is skipped when there is no session or a capture is running, so
                // settings take effect only while the preview is idle. closeCamera runs first, and
                // openCamera gets the texture view's current size.
                if (null != target.captureSession && target.captureState == CameraPreviewFragment.STATE_IDLE) {
                    target.closeCamera();
                    target.openCamera(target.textureView.getWidth(), target.textureView.getHeight());
                }
            }

            case SHOW_MODE_SWITCH -> {
                target.progressView.setVisibility(View.GONE);
                // The switch row is shown only when the scanner is both enabled and available; the
                // switch is checked when the scan state is 1.
                target.modeSwitchLayout.setVisibility(target.scanSettings.enabled && target.scanSettings.available ? View.VISIBLE : View.GONE);
                target.modeSwitch.setChecked(1 == target.scanSettings.state);
            }

            case ZOOM_OUT -> {
                // Zoom is ignored before the first preview request exists, when there is no
                // session, or during a capture, so zooming never replaces the repeating request in
                // the middle of a capture.
                if (null == target.previewRequest
                    || null == target.captureSession
                    || target.captureState != CameraPreviewFragment.STATE_IDLE
                ) {
                    return;
                }

                // Each step divides by 1.5 and stops at 1. For example, 2.25 becomes 1.5, then
                // 1.0, and further steps leave it at 1.0.
                target.zoomFactor = Math.max(
                    (float)(target.zoomFactor / 1.5),
                    1f
                );

                // The builder is changed and then rebuilt into previewRequest, so later actions
                // that use previewRequest include the new zoom.
                target.applyZoom(target.previewRequestBuilder);

                target.previewRequest = target.previewRequestBuilder.build();

                try {
                    // The repeating request is replaced and given a fresh CaptureResultCallback in
                    // default mode, so preview results keep driving the capture state machine.
                    target.captureSession.setRepeatingRequest(
                        target.previewRequest,
                        new CaptureResultCallback(target),
                        target.cameraHandler
                    );
                } catch (Exception e) {
                    // Errors are logged and reported but not thrown. zoomFactor and previewRequest
                    // keep their new values even when the session rejected the request.
                    Log.e("CameraPreviewFragment", "Failed to start repeating request", e);
                    CameraPreviewFragment.reportError(
                        "Failed to start repeating request: " + CameraPlugin.stackTraceToString(e)
                    );
                }
            }

            case ZOOM_IN -> {
                if (null == target.previewRequest
                    || null == target.captureSession
                    || target.captureState != CameraPreviewFragment.STATE_IDLE
                ) {
                    return;
                }

                // The device's maximum digital zoom sets the upper limit for zoomFactor.
                Float maxZoom = target.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                if (null == maxZoom) {
                    return; // Digitales Zoomen wird vom Gerät nicht unterstützt
                }

                // Each step multiplies by 1.5 up to the maximum. With a maximum of 4, the factor
                // goes 1.0, 1.5, 2.25, 3.375 and then 4.0.
                target.zoomFactor = Math.min(
                    (float)(target.zoomFactor * 1.5),
                    maxZoom
                );

                target.applyZoom(target.previewRequestBuilder);

                target.previewRequest = target.previewRequestBuilder.build();

                try {
                    target.captureSession.setRepeatingRequest(
                        target.previewRequest,
                        new CaptureResultCallback(target),
                        target.cameraHandler
                    );
                } catch (Exception e) {
                    Log.e("CameraPreviewFragment", "Failed to start repeating request", e);
                    CameraPreviewFragment.reportError(
                        "Failed to start repeating request: " + CameraPlugin.stackTraceToString(e)
                    );
                }
            }

            case UPDATE_LAYOUT -> {
                target.updateLayout();
            }

            case SHOW_TRIGGER -> {
                target.triggerView.setVisibility(View.VISIBLE);
            }

            case 7 -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case PRECAPTURE_TIMEOUT -> {
                // Acts only while exposure metering (state 2 or 3) is still running; the still
                // picture is then taken without waiting any longer for exposure.
                if (target.captureState == 2 || target.captureState == 3) {
                    Log.w("CameraPreviewFragment", "runPreCaptureSequence(): AutoExposure timed out");
                    target.captureStillPicture();
                }
            }

            case 9 -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case 10 -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case 11 -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case CAPTURE_TIMEOUT -> {
                // Acts only while state 4 is current. The pending call is rejected and cleared, so
                // it cannot be settled a second time.
                if (target.captureState == 4) {
                    Log.w("CameraPreviewFragment", "captureStillPicture(): Capture timed out");

                    PluginCall call = target.pluginCall;
                    if (null != call) {
                        call.reject("captureStillPicture(): Capture timed out", null, null);
                        target.pluginCall = null;
                    }

                    // The trigger is hidden on the UI thread, while unlockFocus runs on the thread
                    // that executes this action.
                    Activity activity = target.getActivity();
                    if (null != activity) {
                        activity.runOnUiThread(new CameraActionRunnable(
                            target,
                            HIDE_TRIGGER
                        ));
                    }
                    target.unlockFocus();
                }
            }

            // Unlike the other timeouts, this one does not check captureState. It rejects any
            // pending call and then hides both the trigger and the progress view.
            case IMAGE_TIMEOUT -> {
                Log.w("CameraPreviewFragment", "captureStillPicture(): Image timed out");

                PluginCall call = target.pluginCall;
                if (null != call) {
                    call.reject("captureStillPicture(): Image timed out", null, null);
                    target.pluginCall = null;
                }

                Activity activity = target.getActivity();
                if (null != activity) {
                    activity.runOnUiThread(new CameraActionRunnable(
                        target,
                        HIDE_TRIGGER_AND_PROGRESS
                    ));
                }
            }

            case 14 -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case 15 -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case AUTOFOCUS_TIMEOUT -> {
                // A timeout while waiting for autofocus (state 1) moves on to the exposure
                // sequence instead of ending the capture.
                if (target.captureState == 1) {
                    Log.w("CameraPreviewFragment", "lockFocus(): AutoFocus timed out");
                    target.runPrecaptureSequence();
                }
            }

            case 17 -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case HIDE_TRIGGER -> {
                target.triggerView.setVisibility(View.GONE);
            }

            case HIDE_TRIGGER_AND_PROGRESS -> {
                // Clears both indicators together; the image timeout posts this action.
                target.triggerView.setVisibility(View.GONE);
                target.progressView.setVisibility(View.GONE);
            }

            // u. a. RESTART_FINISHED
            default -> {
                target.updateLayout();
            }
        }
    }
}
