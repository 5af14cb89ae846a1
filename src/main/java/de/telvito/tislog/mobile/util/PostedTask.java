/*
 * Runs one posted job per kind, casting owner and arg to the types that kind needs; the kinds
 * share no state beyond the objects passed in. The certificate kind either proceeds at once with a
 * stored alias or hands over to the system chooser, whose answer comes back through PluginCallback
 * kind 7. The camera kinds remove preview fragments, answer pending picture calls, guard a picture
 * timeout with a shared flag, and start the camera2 focus-lock sequence, whose later steps run in
 * CaptureResultCallback and CameraActionRunnable.
 */
package de.telvito.tislog.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.os.Message;
import android.security.KeyChain;
import android.util.Log;
import android.webkit.ClientCertRequest;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.app.ClientCertAliasCallback;
import de.telvito.tislog.mobile.app.MobiApp;
import de.telvito.tislog.mobile.location.LocationPlugin;
import de.telvito.tislog.mobile.location.LocationSnapshot;
import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.flir.FlirCameraController;
import de.telvito.tislog.mobile.camera.preview.Camera2Controller;
import de.telvito.tislog.mobile.camera.preview.CameraActionRunnable;
import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.CaptureResultCallback;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotCameraBridge;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotPreviewFragment;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's posted tasks, by kind: 9 client certificate, 10 after a layout, 11 to 18 camera steps, 20 Location
 * snapshot.
 */
public final class PostedTask implements Runnable {

    public final Object owner;
    public final int kind;
    public final Object arg;

    public PostedTask(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9: {
                // Answer a client certificate request with the stored alias, or let the user choose one
                MobiApp app = (MobiApp) owner;
                ClientCertRequest request = (ClientCertRequest) arg;
                SharedPreferences prefs = app.getPreferences(Context.MODE_PRIVATE);
                // A saved alias is tried first, so a request can proceed without showing the
                // chooser.
                String alias = prefs.getString("client-certificate-alias", null);
                if (alias != null) {
                    try {
                        PrivateKey key = KeyChain.getPrivateKey(app, alias);
                        X509Certificate[] chain = KeyChain.getCertificateChain(app, alias);
                        // KeyChain returns null for an alias that has no key or chain; that case,
                        // like an exception, falls through to the chooser below.
                        if (key != null && chain != null) {
                            app.privateKey = key;
                            app.certificates = chain;
                            request.proceed(key, chain);
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e("MobiApp", "Failed to load the client certificate " + alias, ex);
                    }
                }
                // The chooser is narrowed by the request's key types, issuers, host and port; the
                // PluginCallback of kind 7 handed to ClientCertAliasCallback is what finally
                // proceeds or cancels.
                KeyChain.choosePrivateKeyAlias(app, new ClientCertAliasCallback(app, prefs, new PluginCallback(app, 7, request)),
                        request.getKeyTypes(), request.getPrincipals(), request.getHost(), request.getPort(), null);
                break;
            }
            case 10:
                // After a layout: nothing to do
                break;
            case 20: {
                // Only a snapshot that differs from the last one is stored and sent as "state"
                LocationPlugin plugin = (LocationPlugin) ((PluginRef) owner).owner;
                LocationSnapshot snapshot = (LocationSnapshot) arg;
                // Equality is LocationSnapshot's own equals, so repeated identical fixes send no
                // event; the stored snapshot is replaced before listeners are notified.
                if (!snapshot.equals(plugin.snapshot)) {
                    plugin.snapshot = snapshot;
                    plugin.notifyListeners("state", snapshot.toJsObject());
                }
                break;
            }
            case 11: { // FLIR close: remove the preview fragment
                FlirCameraController controller = (FlirCameraController) owner;
                // arg is the activity that hosts the fragment; commitAllowingStateLoss lets the
                // removal go through after its state was saved, and the cleared field makes a
                // repeated close a no-op. Kinds 12 and 16 follow the same steps.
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
                // The pending call is taken and cleared before it is answered, so a second picture
                // for the same call finds null and returns.
                fragment.pendingCapture = null;
                if (arg != null) {
                    JSObject result = new JSObject();
                    // arg is the picture's base64 text; the prefix turns it into a JPEG data URL
                    // the page can show directly.
                    result.put("image", "data:image/jpeg;base64," + arg);
                    call.resolve(result);
                } else {
                    call.reject("takePicture failed", null, null);
                }
                break;
            }
            case 14: { // Legacy stopPreview: the legacy close, then resolve
                // Reuses OwnerTask kind 9 with the same owner, so owner here must be the
                // CameraCommands object; resolve runs only after the close.
                new OwnerTask(9, owner).run();
                ((PluginCall) arg).resolve();
                break;
            }
            case 15: { // Legacy takePicture: 10 s fallback when no picture arrives
                // The flag is shared with the picture path: whichever sets it first answers the
                // call, so a picture after the timeout, or a timeout after the picture, does
                // nothing.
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
                // Only one picture at a time: a call while pluginCall is set is rejected, and the
                // running one is left alone.
                if (fragment.pluginCall != null) {
                    call.reject("takePicture is already in progress", null, null);
                    return;
                }
                // The call is stored before any checks, so every later failure path rejects
                // through fragment.pluginCall and clears it.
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
                            // CameraActionRunnable 15 here and 17 below run on the UI thread after
                            // a failure; each failure path also puts captureState back to
                            // STATE_IDLE.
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
                    // In 3000 ms the camera handler runs the AUTOFOCUS_TIMEOUT step of
                    // CameraActionRunnable; the message carries what 0.
                    Message timer = Message.obtain(fragment.cameraHandler, new CameraActionRunnable(fragment, CameraActionRunnable.AUTOFOCUS_TIMEOUT));
                    timer.what = 0;
                    fragment.cameraHandler.sendMessageDelayed(timer, 3000);
                    // The START trigger goes out in one capture only, with captureState 1 set
                    // first, so the state is in place when CaptureResultCallback gets the result;
                    // the builder is then reset to IDLE so later requests built from it do not
                    // start focus again.
                    fragment.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    fragment.captureState = 1;
                    fragment.captureSession.capture(fragment.previewRequestBuilder.build(), new CaptureResultCallback(fragment), fragment.cameraHandler);
                    fragment.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                } catch (Exception e) {
                    Log.e("CameraPreviewFragment", "lockFocus(): Error", e);
                    // The stored call may already have been cleared, so it is rejected only while
                    // still pending, with the stack trace in the message.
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
