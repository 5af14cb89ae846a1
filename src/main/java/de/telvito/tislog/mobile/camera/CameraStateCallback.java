/*
 * Device state callback shared by the preview fragment and the torch; kind picks which owner it
 * serves. For the preview it releases the fragment's camera lock in every callback. When the
 * device opens, it stores the device and starts the preview session. On a disconnect or error it
 * closes the device, rejects any pending call and resets the capture state. For the torch, an open
 * device is kept only if the torch is still wanted. It then gets the smallest output surface, and
 * a capture session continues in TorchSessionCallback. Every failure, disconnect or error closes
 * the device, releases surface and texture, and marks the torch off.
 */
package de.telvito.tislog.mobile.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;

import java.util.Collections;

public final class CameraStateCallback extends CameraDevice.StateCallback {

    // 0 = torch (owner is a TorchController), otherwise preview (owner is a CameraPreviewFragment)
    public int kind;
    public final Object owner;

    public CameraStateCallback(CameraPreviewFragment owner) {
        this(1, owner);
    }

    public CameraStateCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDisconnected(final CameraDevice camera) {
        // Label order is irrelevant: default still runs only for kinds other than 0.
        switch (kind) {
            default: {
                CameraPreviewFragment fragment = (CameraPreviewFragment) owner;

                // The lock is released before anything else, so it is freed even if a later step
                // throws.
                fragment.cameraLock.release();
                camera.close();
                fragment.cameraDevice = null;
                // The pending call is rejected once and cleared, so it is never answered twice.
                if (fragment.pluginCall != null) {
                    fragment.pluginCall.reject("onDisconnected(): Camera disconnected", null, null);
                    fragment.pluginCall = null;
                }
                // Returns the fragment to idle so a later capture starts from a clean state.
                fragment.captureState = CameraPreviewFragment.STATE_IDLE;
            }   break;
            case 0: {
                TorchController controller = (TorchController) owner;

                camera.close();
                controller.cameraDevice = null;
                // Surface and texture are released and nulled so later cleanup does not release
                // them again.
                if (controller.surface != null) {
                    controller.surface.release();
                    controller.surface = null;
                }
                if (controller.surfaceTexture != null) {
                    controller.surfaceTexture.release();
                    controller.surfaceTexture = null;
                }
                // Records the torch as off after the device was lost.
                controller.torchOn = false;
            }   break;
        }
    }

    @Override
    public final void onError(final CameraDevice camera, int error) {
        switch (kind) {

            default: {
                CameraPreviewFragment fragment = (CameraPreviewFragment) owner;

                fragment.cameraLock.release();
                camera.close();
                fragment.cameraDevice = null;
                if (fragment.pluginCall != null) {
                    // The camera error code is appended to the rejection message.
                    fragment.pluginCall.reject("onError(): Camera error: " + error, null, null);
                    fragment.pluginCall = null;
                }
                fragment.captureState = CameraPreviewFragment.STATE_IDLE;
            }   break;

            case 0: {
                TorchController controller = (TorchController) owner;

                camera.close();
                controller.cameraDevice = null;
                if (controller.surface != null) {
                    controller.surface.release();
                    controller.surface = null;
                }
                if (controller.surfaceTexture != null) {
                    controller.surfaceTexture.release();
                    controller.surfaceTexture = null;
                }
                controller.torchOn = false;
            }   break;

        }
    }

    @Override
    public final void onOpened(final CameraDevice cameraDevice) {
        switch (kind) {

            default: {
                CameraPreviewFragment fragment = (CameraPreviewFragment) owner;

                // The camera is open: start the preview session
                fragment.cameraLock.release();
                // The device is stored before the session is created, because createPreviewSession
                // runs on the fragment's device.
                fragment.cameraDevice = cameraDevice;
                fragment.createPreviewSession();
            }   break;

            case 0: {
                TorchController controller = (TorchController) owner;

                // torchOn was cleared while the device was opening, so the new device is closed at
                // once and nothing is built.
                if (!controller.torchOn) {
                    // The torch was switched off while the camera was opening
                    cameraDevice.close();
                    return;
                }
                try {
                    // Stored first so TorchSessionCallback and the owning controller can reach the
                    // device.
                    controller.cameraDevice = cameraDevice;
                    CameraCharacteristics characteristics = controller.cameraManager.getCameraCharacteristics(controller.cameraId);
                    StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Without a stream configuration map there is no size for the target surface,
                    // so the torch gives up and is marked off.
                    if (configurationMap == null) {
                        cameraDevice.close();
                        controller.cameraDevice = null;
                        controller.torchOn = false;
                    } else {
                        Size[] sizes = configurationMap.getOutputSizes(SurfaceTexture.class);
                        // Pick the smallest output size
                        Size captureSize = sizes[0];
                        int minPixels = captureSize.getWidth() * captureSize.getHeight();
                        for (Size size: sizes) {
                            int numPixels = size.getWidth() * size.getHeight();
                            if (numPixels < minPixels) {
                                minPixels = numPixels;
                                captureSize = size;
                            }
                        }
                        controller.surfaceTexture = new SurfaceTexture(0, false);
                        controller.surfaceTexture.setDefaultBufferSize(captureSize.getWidth(), captureSize.getHeight());
                        controller.surface = new Surface(controller.surfaceTexture);
                        // A null handler delivers the session callbacks on the calling thread's
                        // looper.
                        cameraDevice.createCaptureSession(Collections.singletonList(controller.surface), new TorchSessionCallback(controller), null);
                    }
                } catch (Exception e) {
                    Log.e("CameraTorch", "onOpened(): Error", e);
                    cameraDevice.close();
                    controller.cameraDevice = null;
                    if (controller.surface != null) {
                        controller.surface.release();
                        controller.surface = null;
                    }
                    if (controller.surfaceTexture != null) {
                        controller.surfaceTexture.release();
                        controller.surfaceTexture = null;
                    }
                    controller.torchOn = false;
                }
            }   break;

        }
    }

}
