/*
 * Runs one FLIR capture on the UI thread, guarded by a 5-second timeout. Mode 0 registers the call
 * as the fragment's only pendingCall, triggers the capture and schedules a mode-1 copy of itself.
 * Mode 1 rejects only if that call is still pending.
 */
package de.telvito.tislog.mobile.camera.flir;

import android.os.Handler;
import android.util.Log;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.flir.api.FLIRView;

public final class TakePictureTask implements Runnable
{
    public final int mode;
    public final FlirCameraFragment fragment;
    public final PluginCall call;

    public TakePictureTask(FlirCameraFragment fragment, PluginCall call, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
        this.call = call;
    }

    @Override
    public void run()
    {
        // 0 triggers the capture, any other value handles the capture timeout
        switch (mode)
        {
            case 0:
                if (fragment.flirView == null)
                {
                    call.reject("CameraView not ready", null, null);
                    return;
                }
                if (fragment.pendingCall != null)
                {
                    call.reject("takePicture is already in progress", null, null);
                    return;
                }
                // This is stored before the capture is triggered because the picture callback
                // reads pendingCall to settle the request.
                fragment.pendingCall = call;

                boolean ok = false;
                try
                {
                    // The unboxing happens inside the try, so an exception or a null result leaves
                    // ok false.
                    ok = (Boolean) FLIRView.takePictureMethod.invoke(fragment.flirView.flirView);
                } catch (Exception e)
                {
                    Log.e("FLIRView", "Failed to invoke takePicture", e);
                }
                if (!ok)
                {
                    fragment.pendingCall.reject("takePicture failed", null, null);
                    fragment.pendingCall = null;
                    return;
                }
                // Start Timer for max 5 sec:
                var handler = new Handler();
                handler.postDelayed(new TakePictureTask(fragment, call, 1), 5000);
                break;
            default:
                // The comparison is by identity, so a timeout left over from an earlier capture
                // cannot reject a newer request.
                if (fragment.pendingCall == call)
                {
                    fragment.pendingCall.reject("Capture timed out", null, null);
                    fragment.pendingCall = null;
                }
                break;
        }
    }
}
