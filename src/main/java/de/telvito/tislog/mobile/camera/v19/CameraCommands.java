/*
 * Implements the plugin's camera controller on the Camera API by acting on a single
 * CameraPreviewFragment and the CameraPreview inside it. Starting, stopping and closing are posted
 * to the activity's UI thread as task objects. Zoom, hide, show and capture act directly on the
 * fragment, and they reject with "Camera not started" while no fragment exists. The fragment field
 * is the shared state: CameraStarter creates and stores it, and isActive reports whether it is
 * set. Settings are held here and copied into the fragment when the preview starts or when
 * setConfig is called.
 */
package de.telvito.tislog.mobile.camera.v19;

import android.hardware.Camera;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraController;
import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.CameraSettings;
import de.telvito.tislog.mobile.util.OwnerTask;
import de.telvito.tislog.mobile.camera.CameraTask;
import de.telvito.tislog.mobile.util.PostedTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraCommands implements CameraController
{
    public final CameraPlugin plugin;
    public CameraPreviewFragment fragment;

    /**
     * Default settings until setConfig replaces them; CameraStarter copies whatever object is here
     * into the fragment on each start.
     */
    public CameraSettings settings = new CameraSettings();

    public CameraCommands(CameraPlugin plugin)
    {
        this.plugin = plugin;
    }

    @Override
    public final boolean isActive()
    {
        return fragment != null;
    }

    @Override
    public final void setConfig(CameraSettings settings)
    {
        // With a live preview the new settings take effect at once, because
        // applyCameraConfiguration reads fragment.settings; otherwise they wait for the next
        // start.
        this.settings = settings;

        if (fragment != null)
        {
            fragment.settings = this.settings;

            if (fragment.preview != null)
            {
                fragment.preview.applyCameraConfiguration();
            }
        }
    }

    @Override
    public final void zoomOut(PluginCall call)
    {
        if (fragment == null)
        {
            call.reject("Camera not started", null, null);
            return;
        }

        // Each step is a tenth of the camera's zoom range, but at least one step, and the float
        // zoom keeps fractions between calls. With maxZoom 30 each call lowers zoom by 3; with
        // maxZoom 5 it lowers it by 1. Values below 0 clamp to 0. The call resolves even when zoom
        // is unsupported.
        if (fragment.preview != null && fragment.preview.camera != null && fragment.preview.parameters.isZoomSupported())
        {
            int maxZoom = fragment.preview.parameters.getMaxZoom();

            float zoomSpeed = Math.max(maxZoom / 10.0F, 1.0F);

            fragment.preview.zoom -= zoomSpeed;
            fragment.preview.zoom = Math.max(fragment.preview.zoom, 0.0F);
            fragment.preview.parameters.setZoom(Math.round(fragment.preview.zoom));
            fragment.preview.camera.setParameters(fragment.preview.parameters);
        }

        call.resolve();
    }

    @Override
    public final void close()
    {
        // Posts a task to the UI thread; nothing is answered or changed here.
        plugin.getBridge().getActivity().runOnUiThread(new OwnerTask(9, this));
    }

    @Override
    public final void stopPreview(PluginCall call)
    {
        // The call is handed to the posted task, which answers it on the UI thread.
        plugin.getBridge().getActivity().runOnUiThread(new PostedTask(this, 14, call));
    }

    @Override
    public final void hidePreview(PluginCall call)
    {
        if (fragment == null)
        {
            call.reject("Camera not started", null, null);
            return;
        }

        FragmentManager fragmentManager = fragment.activity.getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // commitAllowingStateLoss lets the hide go ahead after the activity has saved its state.
        // The transaction runs later, so the call resolves before the fragment is actually hidden.
        transaction.hide(fragment);

        transaction.commitAllowingStateLoss();

        call.resolve();
    }

    @Override
    public final void showPreview(PluginCall call)
    {
        if (fragment == null)
        {
            call.reject("Camera not started", null, null);
            return;
        }

        FragmentManager fragmentManager = fragment.activity.getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.show(fragment);

        transaction.commitAllowingStateLoss();

        call.resolve();
    }

    @Override
    public final void takePicture(PluginCall call)
    {
        if (fragment == null)
        {
            call.reject("Camera not started", null, null);
            return;
        }

        if (fragment.preview != null && fragment.preview.camera != null)
        {
            // The flag lets only the first of the focus callback and the fallback proceed;
            // FocusResultCallback claims it with getAndSet.
            AtomicBoolean fired = new AtomicBoolean(false);

            // Delayed fallback that shares the fired flag with the autofocus callback
            fragment.preview.postDelayed(new CameraTask(fragment.preview, fired, call, 4), 5000);

            // Switch to auto focus mode before triggering the autofocus, if supported
            List<String> focusModes = fragment.preview.parameters.getSupportedFocusModes();

            // The preview normally runs in continuous focus mode, set by applyCameraConfiguration,
            // but a single autoFocus run needs AUTO. After the picture, PictureResultCallback
            // reconfigures the camera, which switches back to continuous focus where supported.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                fragment.preview.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                fragment.preview.camera.setParameters(fragment.preview.parameters);
            }

            // The callback ignores the focus result, so a failed focus still leads to
            // capturePhoto.
            fragment.preview.camera.autoFocus(new FocusResultCallback(fragment.preview, fired, call));
        }
        else
        {
            call.reject("Camera not started", null, null);
        }
    }

    @Override
    public final void startPreview(int left, int top, int width, int height, boolean fill, PluginCall call)
    {
        // The geometry arrives in dp; CameraStarter converts it to pixels on the UI thread and
        // resolves the call there.
        plugin.getBridge().getActivity().runOnUiThread(new CameraStarter(this, left, top, width, height, fill, call));
    }

    @Override
    public final void zoomIn(PluginCall call)
    {
        if (fragment == null)
        {
            call.reject("Camera not started", null, null);
            return;
        }

        // Uses the same stepping as zoomOut but upward, clamped to maxZoom: with maxZoom 30, a
        // zoom of 28 becomes 31 and is then clamped to 30.
        if (fragment.preview != null && fragment.preview.camera != null && fragment.preview.parameters.isZoomSupported())
        {
            int maxZoom = fragment.preview.parameters.getMaxZoom();

            float zoomSpeed = Math.max(maxZoom / 10.0F, 1.0F);

            fragment.preview.zoom += zoomSpeed;
            fragment.preview.zoom = Math.min(fragment.preview.zoom, maxZoom);
            fragment.preview.parameters.setZoom(Math.round(fragment.preview.zoom));
            fragment.preview.camera.setParameters(fragment.preview.parameters);
        }

        call.resolve();
    }
}
