/*
 * Runs a Camera2 preview inside a CameraPreviewFragment for the Capacitor plugin. The fragment
 * field is the shared state: it is non-null only while a preview is attached, and isActive reports
 * exactly that. Start, stop and close are posted to the activity's UI thread, show and hide commit
 * fragment transactions directly, and zoom and picture requests are posted to the fragment's
 * camera handler. Show, hide, zoom and takePicture reject with "Preview not started" when there is
 * no fragment. startPreview and a successful takePicture do not settle their call here; they pass
 * it to a posted task.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraController;
import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.CameraSettings;
import de.telvito.tislog.mobile.camera.flir.StartPreviewTask;
import de.telvito.tislog.mobile.util.PostedTask;

/**
 * Camera2-basierte Implementierung des CameraController mit einem Vorschau-Fragment.
 */
public final class Camera2Controller implements CameraController {
    /**
     * The bridge behind this plugin supplies the activity for every UI-thread post and fragment
     * transaction below.
     */
    public final CameraPlugin plugin;
    /**
     * Starts as a default CameraSettings so a value exists before setConfig is called; it is
     * replaced on every setConfig call.
     */
    public CameraSettings settings = new CameraSettings();
    /**
     * Tested for null by isActive and by every preview guard; stopPreview clears it on the UI
     * thread.
     */
    @Nullable
    public CameraPreviewFragment fragment;

    public Camera2Controller(@NonNull CameraPlugin plugin) {
        this.plugin = plugin;

        // DocScanner vorab initialisieren; Fehler werden ignoriert
        try {
            new DocScannerHelper()
                .initScanner(plugin.getBridge().getActivity(), null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final boolean isActive() {
        return fragment != null;
    }

    @Override
    public final void setConfig(@NonNull CameraSettings settings) {
        // Stored even when no preview is running, so the field always holds the most recent
        // configuration.
        this.settings = settings;
        if (null != fragment) {
            // Config für laufenden View direkt übernehmen
            fragment.plugin = plugin;
            fragment.options = settings;
            // If getActivity() yields null, the fragment fields are updated but the settings are not
            // applied by this call.
            var activity = fragment.getActivity();
            if (null != activity) {
                // APPLY_SETTINGS reopens the camera only when a session exists and capture is
                // idle. Settings sent during a capture are stored in the fragment but are not
                // applied by this call.
                activity.runOnUiThread(new CameraActionRunnable(fragment, CameraActionRunnable.APPLY_SETTINGS));
            }
        }
    }

    @Override
    public final void startPreview(
        int x,
        int y,
        int width,
        int height,
        boolean fill,
        @NonNull PluginCall call
    ) {
        // The task gets this controller, the requested rectangle, the fill flag, the activity and
        // the call, and runs on the UI thread. The call is not resolved here.
        var activity = plugin.getBridge().getActivity();
        activity.runOnUiThread(new StartPreviewTask(
            this,
            x,
            y,
            width,
            height,
            fill,
            activity,
            call
        ));
    }

    @Override
    public final void close() {
        Activity activity = plugin.getBridge().getActivity();
        // Posts a PostedTask with code 16 and the activity to the UI thread; close returns before
        // that task runs.
        activity.runOnUiThread(new PostedTask(this, 16, activity));
    }

    @Override
    public final void stopPreview(@NonNull PluginCall call) {
        var activity = plugin.getBridge().getActivity();
        // Removing the fragment and clearing the field both happen on the UI thread. call.resolve() is
        // reached whether or not a preview was running.
        activity.runOnUiThread(() -> {
            // The fragment is checked inside the lambda, so the test sees the field as it stands
            // when the UI thread runs this code, not when stopPreview was called.
            if (null != fragment) {
                var fm = activity.getSupportFragmentManager();
                fm
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
                // Once cleared, isActive returns false and later show, hide, zoom and takePicture
                // calls reject.
                fragment = null;
            }
            call.resolve();
        });
    }

    @Override
    public final void showPreview(@NonNull PluginCall call) {
        if (null == fragment) {
            call.reject("Preview not started", null, null);
            return;
        }

        var activity = plugin.getBridge().getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.show(fragment);
        // commitAllowingStateLoss lets the transaction run even after the activity has saved its
        // state, at the cost of that change possibly being lost on restore. The commit is only
        // scheduled, so call.resolve() runs before the fragment is actually shown.
        transaction.commitAllowingStateLoss();

        call.resolve();
    }

    @Override
    public final void hidePreview(@NonNull PluginCall call) {
        if (null == fragment) {
            call.reject("Preview not started", null, null);
            return;
        }

        var activity = plugin.getBridge().getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.hide(fragment);
        // As with show, the hide is committed asynchronously and the call resolves right away.
        transaction.commitAllowingStateLoss();

        call.resolve();
    }

    @Override
    public final void zoomIn(@NonNull PluginCall call) {
        if (null == fragment) {
            call.reject("Preview not started", null, null);
            return;
        }

        // Zoom runs on the camera handler. Without a handler the zoom is skipped, but call.resolve()
        // still runs.
        Handler handler = fragment.cameraHandler;
        if (null != handler) {
            handler.post(new CameraActionRunnable(fragment, CameraActionRunnable.ZOOM_IN));
        }
        call.resolve();
    }

    @Override
    public final void zoomOut(@NonNull PluginCall call) {
        if (null == fragment) {
            call.reject("Preview not started", null, null);
            return;
        }

        Handler handler = fragment.cameraHandler;
        if (null != handler) {
            // Works like zoomIn: the step is posted to the camera handler. With no handler the
            // step is skipped, but the call still resolves.
            handler.post(new CameraActionRunnable(fragment, CameraActionRunnable.ZOOM_OUT));
        }
        call.resolve();
    }

    @Override
    public final void takePicture(@NonNull PluginCall call) {
        if (null == fragment) {
            call.reject("Preview not started", null, null);
            return;
        }

        Handler handler = fragment.cameraHandler;
        // Unlike zooming, having no handler counts as an error here. It is logged and the call is
        // rejected, because the picture cannot be started at all.
        if (null == handler) {
            String errorMsg = "takePicture(): Handler not started";
            Log.w("CameraPreviewFragment", errorMsg);
            call.reject(errorMsg, null, null);
            return;
        }

        // Code 18, the fragment and the call go to the camera handler. This path neither resolves
        // nor rejects the call; the posted task gets it.
        handler.post(
            new PostedTask(
                fragment,
                18,
                call
            )
        );
    }
}
