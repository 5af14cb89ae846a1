/*
 * Receives each completed Camera2 capture and either finishes a still capture or drives the
 * preview's capture state machine, depending on mode. In both modes the new result is compared
 * with the fragment's lastCaptureResult, autofocus and exposure details are logged only when their
 * mode or state changed, and the new result is then stored. In still-capture mode the trigger is
 * hidden and focus is unlocked. In the default mode captureState moves from waiting for autofocus
 * through exposure metering to captureStillPicture, and a pending restart is reported once the
 * preview is idle. The fragment's captureState, lastCaptureResult and restartPending are shared
 * with the other preview classes.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Wertet die Capture-Ergebnisse für Vorschau und Bildaufnahme aus.
 */
public final class CaptureResultCallback extends CameraCaptureSession.CaptureCallback {

    /**
     * Any other mode value takes the preview branch; the one-argument constructor passes 1.
     */
    public static final int MODE_STILL_CAPTURE = 0;

    /**
     * Set at construction and read on every completed capture.
     */
    public int mode;

    @NonNull
    public final CameraPreviewFragment preview;

    public CaptureResultCallback(@NonNull CameraPreviewFragment preview) {
        this(preview, 1);
    }

    public CaptureResultCallback(@NonNull CameraPreviewFragment preview, int mode) {
        this.mode = mode;
        this.preview = preview;
    }

    @Override
    public final void onCaptureCompleted(
        @NonNull CameraCaptureSession cameraCaptureSession,
        @NonNull CaptureRequest captureRequest,
        @NonNull TotalCaptureResult totalCaptureResult
    ) {
        switch (mode) {

            case MODE_STILL_CAPTURE -> {
                Activity activity = preview.getActivity();
                if (null != activity) {
                    // View changes are posted to the UI thread rather than made on the callback's
                    // thread; this is skipped when the fragment has no activity.
                    activity.runOnUiThread(
                        () -> preview.triggerView.setVisibility(View.GONE)
                    );
                }

                // Logs only when there is no earlier result, or when the AF mode or state differs
                // from it, so steady frames stay quiet. Objects.equals treats two absent keys as
                // equal.
                if (
                    null == preview.lastCaptureResult || (
                        !Objects.equals(
                            preview.lastCaptureResult.get(CaptureResult.CONTROL_AF_MODE),
                            totalCaptureResult.get(CaptureResult.CONTROL_AF_MODE)
                        ) || !Objects.equals(
                        preview.lastCaptureResult.get(CaptureResult.CONTROL_AF_STATE),
                        totalCaptureResult.get(CaptureResult.CONTROL_AF_STATE)
                    )
                    )
                ) {
                    Log.v("CameraPreviewFragment", "AF_State|AF_Mode: " + totalCaptureResult.get(
                        CaptureResult.CONTROL_AF_STATE
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.CONTROL_AF_MODE
                    ));
                    Log.v("CameraPreviewFragment", "LENS_Focal|Focus: " + totalCaptureResult.get(
                        CaptureResult.LENS_FOCAL_LENGTH
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.LENS_FOCUS_DISTANCE
                    ));
                }

                // The same change test for AE mode and state; when it passes, sensor sensitivity
                // and exposure time are logged as well.
                if (
                    null == preview.lastCaptureResult || (
                        !Objects.equals(
                            preview.lastCaptureResult.get(CaptureResult.CONTROL_AE_MODE),
                            totalCaptureResult.get(CaptureResult.CONTROL_AE_MODE)
                        ) || !Objects.equals(
                        preview.lastCaptureResult.get(CaptureResult.CONTROL_AE_STATE),
                        totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE)
                    )
                    )
                ) {
                    Log.v("CameraPreviewFragment", "AE_Done|AE_Mode: " + totalCaptureResult.get(
                        CaptureResult.CONTROL_AE_STATE
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.CONTROL_AE_MODE
                    ));
                    Log.v("CameraPreviewFragment", "ISO|Reg_Time: " + totalCaptureResult.get(
                        CaptureResult.SENSOR_SENSITIVITY
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.SENSOR_EXPOSURE_TIME
                    ));
                }

                // Stored before unlockFocus, so the next comparison is made against this still
                // result.
                preview.lastCaptureResult = totalCaptureResult;
                preview.unlockFocus();
            }

            default -> {
                if (
                    null == preview.lastCaptureResult || (
                        !Objects.equals(
                            preview.lastCaptureResult.get(CaptureResult.CONTROL_AF_MODE),
                            totalCaptureResult.get(CaptureResult.CONTROL_AF_MODE)
                        ) || !Objects.equals(
                        preview.lastCaptureResult.get(CaptureResult.CONTROL_AF_STATE),
                        totalCaptureResult.get(CaptureResult.CONTROL_AF_STATE)
                    )
                    )
                ) {
                    Log.v("CameraPreviewFragment", "AF_State|AF_Mode: " + totalCaptureResult.get(
                        CaptureResult.CONTROL_AF_STATE
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.CONTROL_AF_MODE
                    ));
                    Log.v("CameraPreviewFragment", "LENS_Focal|Focus: " + totalCaptureResult.get(
                        CaptureResult.LENS_FOCAL_LENGTH
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.LENS_FOCUS_DISTANCE
                    ));
                }

                if (
                    null == preview.lastCaptureResult || (
                        !Objects.equals(
                            preview.lastCaptureResult.get(CaptureResult.CONTROL_AE_MODE),
                            totalCaptureResult.get(CaptureResult.CONTROL_AE_MODE)
                        ) || !Objects.equals(
                        preview.lastCaptureResult.get(CaptureResult.CONTROL_AE_STATE),
                        totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE)
                    )
                    )
                ) {
                    Log.v("CameraPreviewFragment", "AE_Done|AE_Mode: " + totalCaptureResult.get(
                        CaptureResult.CONTROL_AE_STATE
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.CONTROL_AE_MODE
                    ));
                    Log.v("CameraPreviewFragment", "ISO|Reg_Time: " + totalCaptureResult.get(
                        CaptureResult.SENSOR_SENSITIVITY
                    ) + '|' + totalCaptureResult.get(
                        CaptureResult.SENSOR_EXPOSURE_TIME
                    ));
                }

                // Updated on every frame, before the state switch, so change logging always
                // compares against the frame just before. State 4 has no case here, so results
                // that arrive during a capture only update this field.
                preview.lastCaptureResult = totalCaptureResult;

                // captureState: 0 = Vorschau, 1 = warten auf Autofokus, 2/3 = Belichtungsmessung
                switch (preview.captureState) {

                    // While idle, a pending restart is reported to the UI thread as
                    // RESTART_FINISHED.
                    case 0 -> {
                        if (preview.restartPending) {
                            Activity activity = preview.getActivity();
                            if (null != activity) {
                                // The flag is cleared only when an activity exists, so without one
                                // the next idle frame tries again.
                                preview.restartPending = false;
                                activity.runOnUiThread(
                                    new CameraActionRunnable(preview, CameraActionRunnable.RESTART_FINISHED)
                                );
                            }
                        }
                    }

                    case 1 -> {
                        Integer afState = totalCaptureResult.get(CaptureResult.CONTROL_AF_STATE);

                        // When the device reports no AF state, the capture goes ahead at once.
                        if (null == afState) {
                            preview.captureStillPicture();
                        } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
                        {
                            Integer aeState = totalCaptureResult.get(
                                CaptureResult.CONTROL_AE_STATE
                            );

                            // With focus locked, an exposure that has converged or is not reported
                            // leads straight to capture; otherwise the precapture metering
                            // sequence runs first.
                            if (null == aeState
                                || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                            ) {
                                preview.captureStillPicture();
                            } else {
                                preview.runPrecaptureSequence();
                            }
                        }
                    }

                    case 2 -> {
                        Integer aeState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);

                        // Metering has started once AE reports precapture, converged or
                        // flash-required, or reports nothing; the machine then moves to state 3.
                        if (
                            null == aeState
                                || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        ) {
                            preview.captureState = 3;
                        }
                    }

                    case 3 -> {
                        Integer aeState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);

                        // In state 3, a converged or flash-required exposure, or one that is not
                        // reported, triggers the capture. A PRECAPTURE state keeps waiting.
                        if (
                            null == aeState
                                || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        ) {
                            preview.captureStillPicture();
                        }
                    }
                }
            }
        }
    }
}
