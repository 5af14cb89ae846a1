/*
 * Autofocus callback for CameraCommands.takePicture that calls capturePhoto unless the shared flag
 * shows the capture was already triggered. The focus result is ignored, so an unfocused picture is
 * still taken.
 */
package de.telvito.tislog.mobile.camera.v19;

import android.hardware.Camera;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FocusResultCallback implements Camera.AutoFocusCallback
{
    public final CameraPreview preview;
    public final AtomicBoolean fired;
    public final PluginCall call;

    public FocusResultCallback(CameraPreview preview, AtomicBoolean fired, PluginCall call)
    {
        this.preview = preview;
        this.fired = fired;
        this.call = call;
    }

    @Override
    public final void onAutoFocus(boolean focusResult, Camera camera)
    {
        // Take the picture only if it has not been triggered yet
        if (!fired.getAndSet(true))
        {
            preview.capturePhoto(call);
        }
    }
}
