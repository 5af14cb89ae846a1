package androidx.appcompat.app;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.flir.FlirCameraController;
import de.telvito.tislog.mobile.camera.preview.Camera2Controller;
import de.telvito.tislog.mobile.camera.preview.CameraActionRunnable;
import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.CaptureResultCallback;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotCameraBridge;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotPreviewFragment;
import de.telvito.tislog.mobile.camera.v19.CameraCommands;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnables of the app parked by R8 under one class; the kind selects the work and the casts of
 * owner and arg.
 */
public final class n0 implements Runnable {

    public final Object owner;
    public final int kind;
    public final Object arg;

    public n0(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11: { // FLIR close: remove the preview fragment
                FlirCameraController controller = (FlirCameraController) owner;
                if (controller.fragment != null) {
                    ((FragmentActivity) arg).getSupportFragmentManager().beginTransaction().remove(controller.fragment).commitAllowingStateLoss();
                    controller.fragment = null;
                }
                break;
            }
            case 12: { // Scanbot close: remove the preview fragment
                ScanbotCameraBridge controller = (ScanbotCameraBridge) owner;
                if (controller.fragment != null) {
                    ((FragmentActivity) arg).getSupportFragmentManager().beginTransaction().remove(controller.fragment).commitAllowingStateLoss();
                    controller.fragment = null;
                }
                break;
            }
            case 13: { // Scanbot picture on the UI thread: answer the pending capture
                ScanbotPreviewFragment fragment = (ScanbotPreviewFragment) owner;
                PluginCall call = fragment.pendingCapture;
                if (call == null) {
                    return;
                }
                fragment.pendingCapture = null;
                if (arg != null) {
                    JSObject result = new JSObject();
                    result.put("image", "data:image/jpeg;base64," + arg);
                    call.resolve(result);
                } else {
                    call.reject("takePicture failed", null, null);
                }
                break;
            }
            case 14: { // Legacy stopPreview: release the camera, remove the fragment, resolve
                CameraCommands commands = (CameraCommands) owner;
                if (commands.fragment != null) {
                    if (commands.fragment.preview != null) {
                        commands.fragment.preview.openCamera(-1);
                    }
                    commands.fragment.activity.getSupportFragmentManager().beginTransaction().remove(commands.fragment).commitAllowingStateLoss();
                    commands.fragment = null;
                }
                ((PluginCall) arg).resolve();
                break;
            }
            case 15: { // Legacy takePicture: 10 s fallback when no picture arrives
                if (!((AtomicBoolean) owner).getAndSet(true)) {
                    ((PluginCall) arg).reject("TakePicture timed out", null, null);
                }
                break;
            }
            case 16: { // Camera2 close: remove the preview fragment
                Camera2Controller controller = (Camera2Controller) owner;
                if (controller.fragment != null) {
                    ((FragmentActivity) arg).getSupportFragmentManager().beginTransaction().remove(controller.fragment).commitAllowingStateLoss();
                    controller.fragment = null;
                }
                break;
            }
            case 18: { // Camera2 takePicture on the camera handler: lock the focus, then capture
                CameraPreviewFragment fragment = (CameraPreviewFragment) owner;
                PluginCall call = (PluginCall) arg;
                if (fragment.pluginCall != null) {
                    call.reject("takePicture is already in progress", null, null);
                    return;
                }
                fragment.pluginCall = call;
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new CameraActionRunnable(fragment, CameraActionRunnable.SHOW_TRIGGER));
                }
                try {
                    if (fragment.cameraDevice == null || fragment.captureSession == null) {
                        Log.w("CameraPreviewFragment", "lockFocus(): Session not started");
                        fragment.pluginCall.reject("lockFocus(): Session not started", null, null);
                        fragment.pluginCall = null;
                        if (activity != null) {
                            activity.runOnUiThread(new CameraActionRunnable(fragment, 15));
                        }
                        fragment.captureState = CameraPreviewFragment.STATE_IDLE;
                        return;
                    }
                    // Without auto focus the exposure metering starts at once
                    fragment.focusLocked = fragment.applyAutoFocus(fragment.previewRequestBuilder, true);
                    if (!fragment.focusLocked) {
                        fragment.runPrecaptureSequence();
                        return;
                    }
                    Message timer = Message.obtain(fragment.cameraHandler, new CameraActionRunnable(fragment, CameraActionRunnable.AUTOFOCUS_TIMEOUT));
                    timer.what = 0;
                    fragment.cameraHandler.sendMessageDelayed(timer, 3000);
                    fragment.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    fragment.captureState = 1;
                    fragment.captureSession.capture(fragment.previewRequestBuilder.build(), new CaptureResultCallback(fragment), fragment.cameraHandler);
                    fragment.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                } catch (Exception e) {
                    Log.e("CameraPreviewFragment", "lockFocus(): Error", e);
                    if (fragment.pluginCall != null) {
                        fragment.pluginCall.reject("lockFocus(): Error: " + CameraPlugin.stackTraceToString(e), null, null);
                        fragment.pluginCall = null;
                    }
                    if (activity != null) {
                        activity.runOnUiThread(new CameraActionRunnable(fragment, 17));
                    }
                    fragment.captureState = CameraPreviewFragment.STATE_IDLE;
                }
                break;
            }
        }
    }
}
