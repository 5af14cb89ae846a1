/*
 * Finishes setting up a preview capture session. On success it stores the session in the fragment,
 * fills the preview request builder, starts the repeating preview request and reveals the mode
 * switch on the UI thread. Both success and failure set the shared configured flag and close the
 * image readers handed over at construction, so those readers are released however configuration
 * ends. An exception during setup closes the new session and clears the fragment's field.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.telvito.tislog.mobile.camera.CameraPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callback für die Konfiguration der Vorschau-Session.
 */
public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

    public static final int DEFAULT_VALUE = 0;
    @NonNull
    public final CameraPreviewFragment preview;
    /**
     * Set to true by both callbacks, which marks that configuration ended whether or not it
     * succeeded.
     */
    @NonNull
    public final AtomicBoolean configured;
    /**
     * Readers to close once this session's configuration ends; either one may be null.
     */
    @Nullable
    public final ImageReader oldYuvReader;
    @Nullable
    public final ImageReader oldJpegReader;

    public CaptureSessionCallback(
        @NonNull CameraPreviewFragment preview,
        @NonNull AtomicBoolean configured,
        @Nullable ImageReader oldYuvReader,
        @Nullable ImageReader oldJpegReader
    ) {
        this.preview = preview;
        this.configured = configured;
        this.oldYuvReader = oldYuvReader;
        this.oldJpegReader = oldJpegReader;
    }

    @Override
    public final void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
        configured.set(true);

        if (null != oldYuvReader) {
            oldYuvReader.close();
        }

        if (null != oldJpegReader) {
            oldJpegReader.close();
        }

        // When the fragment has no camera device, the session is not stored and no request starts;
        // the readers have already been closed above.
        if (null == preview.cameraDevice) {
            return;
        }

        preview.captureSession = cameraCaptureSession;
        try {
            // 3A-Steuerung auf automatisch setzen
            preview.previewRequestBuilder.set(
                CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO
            );

            // Frame-Aufnahmemodus auf "preview anzeigen" setzen
            preview.previewRequestBuilder.set(
                CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW
            );

            // With scene mode disabled, CONTROL_MODE_AUTO uses the individual exposure, focus and
            // zoom settings applied below.
            preview.previewRequestBuilder.set(
                CaptureRequest.CONTROL_SCENE_MODE,
                CaptureRequest.CONTROL_SCENE_MODE_DISABLED
            );

            // Belichtung und Blitz setzen
            preview.applyExposureAndFlash(preview.previewRequestBuilder);

            // Autofocus initialisieren
            preview.applyAutoFocus(preview.previewRequestBuilder, false);

            // Aktuellen Zoom anwenden
            preview.applyZoom(preview.previewRequestBuilder);

            // Endgültigen request bauen und einrichten
            preview.previewRequest = preview.previewRequestBuilder.build();

            // Results go to a default-mode CaptureResultCallback on the camera handler, which runs
            // the capture state machine.
            cameraCaptureSession.setRepeatingRequest(
                preview.previewRequest,
                new CaptureResultCallback(preview),
                preview.cameraHandler
            );

            // Reset so the AF and AE values of the new session's first frame are always logged.
            preview.lastCaptureResult = null;

            Activity activity = preview.getActivity();
            if (null != activity) {
                activity.runOnUiThread(() -> {
                    preview.progressView.setVisibility(View.GONE);
                    preview.modeSwitchLayout.setVisibility(preview.scanSettings.enabled && preview.scanSettings.available ? View.VISIBLE : View.GONE);

                    // Switch spiegelt den aktuellen DocScanner-Zustand wider
                    preview.modeSwitch.setChecked(1 == preview.scanSettings.state);
                });
            }
        } catch (Exception e) {
            Log.e("CameraPreviewFragment", "createPreviewSession()/onConfigured(): Error", e);
            CameraPreviewFragment.reportError(
                "createPreviewSession()/onConfigured(): Error: " + CameraPlugin.stackTraceToString(e)
            );

            // After a setup failure the session is closed and captureSession stays null, so zoom
            // and settings actions treat the preview as not running.
            cameraCaptureSession.close();
            preview.captureSession = null;
        }
    }

    @Override
    public final void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
        // A failure also counts as finished configuration, and the handed-over readers are
        // released just as on success.
        configured.set(true);
        Log.e("CameraPreviewFragment", "Failed to configure image capture");
        CameraPreviewFragment.reportError("Failed to configure image capture");

        if (null != oldYuvReader) {
            oldYuvReader.close();
        }

        if (null != oldJpegReader) {
            oldJpegReader.close();
        }
    }
}
