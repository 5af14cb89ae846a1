/*
 * Runs a capture request on the UI thread in two steps. Action 0 checks that the Scanbot view
 * exists and that no capture is pending, then records the call as the fragment's pendingCapture
 * and triggers the native picture. It also schedules a copy of itself with action 1 five seconds
 * later. Any other action rejects the call as timed out, but only if that call is still the
 * pending one. A fragment can have only one pending capture at a time.
 */
package de.telvito.tislog.mobile.camera.scanbot;

import android.os.Handler;
import android.util.Log;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.scanbot.api.ScanbotView;

public final class CaptureTask implements Runnable {
    public final int action;
    public final ScanbotPreviewFragment fragment;
    public final PluginCall call;

    public CaptureTask(ScanbotPreviewFragment fragment, PluginCall call, int action) {
        this.action = action;
        this.fragment = fragment;
        this.call = call;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                if (fragment.scanbotView == null) {
                    call.reject("CameraView not ready", null, null);
                    break;
                }
                if (fragment.pendingCapture != null) {
                    call.reject("takePicture is already in progress", null, null);
                    break;
                }

                // Set before the native call, so a second takePicture that arrives meanwhile is
                // refused by the check above.
                fragment.pendingCapture = call;
                try {
                    ScanbotView.takePictureMethod.invoke(fragment.scanbotView.nativeView);
                } catch (Exception e) {
                    Log.e("ScanbotView", "Failed to invoke takePicture", e);
                }
                // A Handler built with no arguments uses the current thread's looper; here that is
                // the UI thread, since the bridge posts this task through runOnUiThread.
                var handler = new Handler();
                handler.postDelayed(new CaptureTask(fragment, call, 1), 5000);

                break;
            }
            default: {
                // Identity check: if pendingCapture was cleared or replaced by a newer call, this
                // old timer leaves it alone.
                if (fragment.pendingCapture == call) {
                    fragment.pendingCapture.reject("Capture timed out", null, null);
                    fragment.pendingCapture = null;
                }
            }
        }


    }
}
