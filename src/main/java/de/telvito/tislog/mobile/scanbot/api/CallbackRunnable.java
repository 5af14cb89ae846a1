/*
 * Carries events from the reflectively loaded Scanbot view back into the app; ScanbotView hands
 * one instance per event kind to the native view, which runs it when that event occurs. Id 0
 * forwards an auto-snap as a takePicture event to the JavaScript listeners of the fragment's
 * plugin. Any other id fetches the captured bitmap, encodes it and posts it to the fragment on the
 * UI thread. Each path does nothing while the matching callback field of the view is null.
 */
package de.telvito.tislog.mobile.scanbot.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.camera.scanbot.ScanbotCallbacks;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotPreviewFragment;
import de.telvito.tislog.mobile.util.PostedTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;

public final class CallbackRunnable implements Runnable {
    /**
     * 0 selects the auto-snapping path and any other value the take-picture path; ScanbotView
     * registers 0 and 1.
     */
    public final int callbackId;
    public final ScanbotView view;

    public CallbackRunnable(ScanbotView view, int callbackId) {
        this.callbackId = callbackId;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.callbackId) {
            case 0:
                AutoSnappingCallback autoSnappingCallback = this.view.autoSnappingCallback;
                if (autoSnappingCallback != null) {
                    // The cast requires the registered callback to be a ScanbotCallbacks; any
                    // other implementation throws ClassCastException here.
                    Plugin plugin = ((ScanbotCallbacks) autoSnappingCallback).fragment.plugin;
                    plugin.notifyListeners("takePicture", new JSObject());
                }
                break;
            default:
                if (this.view.takePictureCallback != null) {
                    Bitmap bitmap;

                    try {
                        // Uses the static handle cached by ScanbotView.initialize; if reflection
                        // fails the error is logged and the fragment is not notified.
                        bitmap = (Bitmap) ScanbotView.getTakenPictureMethod.invoke(this.view.nativeView);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Log.e("ScanbotView", "Failed to invoke getTakenPicture", e);
                        return;
                    }

                    ScanbotPreviewFragment fragment = ((ScanbotCallbacks) this.view.takePictureCallback).fragment;
                    Activity activity = fragment.getActivity();
                    // Skips delivery when no capture is awaited or the fragment is detached,
                    // because runOnUiThread needs a live activity.
                    if (fragment.pendingCapture != null && activity != null) {
                        // JPEG-encode the picture as Base64 and hand it over on the UI thread
                        String image;
                        if (bitmap != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Compression and Base64 encoding run on whatever thread invoked this
                            // runnable, before anything is posted to the UI thread.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, fragment.settings.quality, stream);
                            image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                        } else {
                            image = null;
                        }
                        activity.runOnUiThread(new PostedTask(fragment, 13, image));
                    }
                }
                break;
        }
    }
}
