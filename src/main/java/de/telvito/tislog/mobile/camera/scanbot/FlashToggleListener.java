/*
 * Click handler for the flash button of two kinds of preview fragment, chosen by mode. Mode 0
 * casts to the Scanbot fragment and flips its flashOn flag; any other mode casts to the camera2
 * preview fragment and flips its torchOn flag. In both cases the icon follows the new flag at
 * once, and the camera is updated only when it can be reached. In the camera2 branch a failed
 * request puts the flag and the icon back.
 */
package de.telvito.tislog.mobile.camera.scanbot;

import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.CaptureResultCallback;

public final class FlashToggleListener implements View.OnClickListener {
    public final int mode;
    public final Fragment fragment;
    public final Drawable flashOnIcon;
    public final Drawable flashOffIcon;

    public FlashToggleListener(Fragment fragment, Drawable flashOnIcon, Drawable flashOffIcon, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.flashOnIcon = flashOnIcon;
        this.flashOffIcon = flashOffIcon;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                var fragment = (ScanbotPreviewFragment) this.fragment;
                fragment.flashOn = !fragment.flashOn;
                fragment.flashButton.setImageDrawable(fragment.flashOn ? flashOnIcon : flashOffIcon);
                // With no view yet, only the flag changes; startScanner later passes flashOn to
                // setUseFlash.
                if (fragment.scanbotView != null) {
                    fragment.scanbotView.setUseFlash(fragment.flashOn);
                }
                break;
            }

            default: {
                var fragment = (CameraPreviewFragment) this.fragment;
                // Track torch state and update icon
                fragment.torchOn = !fragment.torchOn;
                fragment.flashButton.setImageDrawable(fragment.torchOn ? flashOnIcon : flashOffIcon);
                // Without a session, or outside the idle capture state, only the flag and the icon
                // change here.
                if (fragment.captureSession != null && fragment.captureState == CameraPreviewFragment.STATE_IDLE) {
                    try {
                        // A one-shot request with auto-exposure on and flash off goes out first.
                        // The builder is then rewritten from the fragment's current exposure,
                        // flash, focus and zoom settings and becomes the new repeating preview
                        // request.
                        fragment.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        fragment.previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        fragment.captureSession.capture(fragment.previewRequestBuilder.build(), new CaptureResultCallback(fragment), fragment.cameraHandler);

                        fragment.applyExposureAndFlash(fragment.previewRequestBuilder);
                        fragment.applyAutoFocus(fragment.previewRequestBuilder, false);
                        fragment.applyZoom(fragment.previewRequestBuilder);

                        fragment.previewRequest = fragment.previewRequestBuilder.build();
                        fragment.captureSession.setRepeatingRequest(fragment.previewRequest, new CaptureResultCallback(fragment), fragment.cameraHandler);
                    } catch (Exception e) {
                        Log.e("CameraPreviewFragment", "onClick(): Error", e);
                        // The torch did not change, so the flag and the icon go back.
                        fragment.torchOn = !fragment.torchOn;
                        fragment.flashButton.setImageDrawable(fragment.torchOn ? flashOnIcon : flashOffIcon);
                    }
                }
                break;
            }
        }
    }
}
