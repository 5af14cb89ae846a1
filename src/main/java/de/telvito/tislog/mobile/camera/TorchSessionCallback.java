/*
 * Capture-session callback for the torch, the step after CameraStateCallback has opened the device
 * and built the target surface. Once the session is configured and the torch is still wanted, it
 * sends a repeating request that holds the flash in torch mode. A configuration failure, a torch
 * switched off in the meantime, or an error while building the request instead closes the device,
 * releases surface and texture, and clears the fields.
 */
package de.telvito.tislog.mobile.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

public final class TorchSessionCallback extends CameraCaptureSession.StateCallback
{
    public final TorchController torch;

    public TorchSessionCallback(TorchController torch)
    {
        this.torch = torch;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
    {
        // On configuration failure everything acquired so far is released and the torch is marked
        // off.
        if (torch.cameraDevice != null) {
            torch.cameraDevice.close();
            torch.cameraDevice = null;
        }
        if (torch.surface != null) {
            torch.surface.release();
            torch.surface = null;
        }
        if (torch.surfaceTexture != null) {
            torch.surfaceTexture.release();
            torch.surfaceTexture = null;
        }
        torch.cameraDevice = null;
        torch.torchOn = false;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session)
    {
        // torchOn was cleared during configuration. Resources are released, and the flag already
        // reads off.
        if (!torch.torchOn) {
            // The torch was switched off while the session was being configured
            if (torch.cameraDevice != null) {
                torch.cameraDevice.close();
                torch.cameraDevice = null;
            }
            if (torch.surface != null) {
                torch.surface.release();
                torch.surface = null;
            }
            if (torch.surfaceTexture != null) {
                torch.surfaceTexture.release();
                torch.surfaceTexture = null;
            }
            torch.cameraDevice = null;
            return;
        }
        // The device was already cleared, for example by a disconnect callback, so there is
        // nothing to send a request to.
        if (torch.cameraDevice == null) {
            torch.torchOn = false;
            return;
        }
        try {
            CaptureRequest.Builder request = torch.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(torch.surface);
            // Automatic control is switched off and the flash unit is set to torch mode for as
            // long as the request repeats.
            request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF);
            request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // A repeating request keeps the torch lit until the session or device is closed.
            session.setRepeatingRequest(request.build(), null, null);
        } catch (Exception e) {
            // A failure while building or sending the request undoes everything and marks the
            // torch off.
            Log.e("CameraTorch", "onConfigured(): Error", e);
            if (torch.cameraDevice != null) {
                torch.cameraDevice.close();
                torch.cameraDevice = null;
            }
            if (torch.surface != null) {
                torch.surface.release();
                torch.surface = null;
            }
            if (torch.surfaceTexture != null) {
                torch.surfaceTexture.release();
                torch.surfaceTexture = null;
            }
            torch.cameraDevice = null;
            torch.torchOn = false;
        }
    }
}
