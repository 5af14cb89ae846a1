/*
 * Carries out the plugin's camera operations for the FLIR preview by posting work to the UI thread
 * and tracking a single FlirCameraFragment. StartPreviewTask creates that fragment and stores it
 * in fragment. isActive, takePicture, show/hide and zoom check it first and otherwise reject with
 * "Preview not started". config is kept here so that a fragment created later receives it, and
 * setConfig also pushes size and target values to FLIRView.
 */
package de.telvito.tislog.mobile.camera.flir;

import android.app.Activity;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraController;
import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.CameraSettings;
import de.telvito.tislog.mobile.flir.api.FLIRConfig;
import de.telvito.tislog.mobile.flir.api.FLIRView;
import de.telvito.tislog.mobile.camera.CameraTask;
import de.telvito.tislog.mobile.util.PostedTask;

public final class FlirCameraController implements CameraController
{
    public final CameraPlugin plugin;

    public FlirCameraController(CameraPlugin plugin)
    {
        this.plugin = plugin;
    }

    /**
     * StartPreviewTask assigns this when the preview is first started, and isActive treats null as
     * no preview.
     */
    public FlirCameraFragment fragment;
    public CameraSettings config = new CameraSettings();

    @Override
    public boolean isActive()
    {
        return fragment != null;
    }

    @Override
    public void setConfig(CameraSettings config)
    {
        this.config = config;
        // When a fragment exists, it gets the new settings, and if its view is already bound, the
        // camera start routine is posted to the UI thread again.
        if (fragment != null)
        {
            fragment.config = config;
            Activity activity = fragment.getActivity();
            if (fragment.flirView != null && activity != null)
            {
                activity.runOnUiThread(new FlirViewTask(fragment, 0));
            }
        }
        // This runs whether or not a preview exists: max size and the target position and size are
        // copied into a FLIRConfig and applied to the bridge activity.
        FLIRConfig cfg = new FLIRConfig();
        cfg.maxWidth = config.maxWidth;
        cfg.maxHeight = config.maxHeight;

        cfg.targetX = config.targetX;
        cfg.targetY = config.targetY;
        cfg.targetSize = config.targetSize;
        FLIRView.applyConfig(plugin.getBridge().getActivity(), cfg);
    }

    @Override
    public void close()
    {
        var a = plugin.getBridge().getActivity();
        a.runOnUiThread(new PostedTask(this, 11, a));
    }

    @Override
    public void stopPreview(PluginCall call)
    {
        var a = plugin.getBridge().getActivity();
        a.runOnUiThread(new CameraTask(this, call, a, 1));
    }

    @Override
    public void startPreview(int left, int top, int width, int height, boolean fill, PluginCall call)
    {
        var activity = plugin.getBridge().getActivity();
        // Mode 0 selects the FLIR branch of StartPreviewTask, which either creates the fragment or
        // only updates its bounds.
        activity.runOnUiThread(new StartPreviewTask(this, activity, left, top, width, height, fill, call, 0));
    }

    @Override
    public void takePicture(PluginCall call)
    {
        if (fragment != null)
        {
            var activity = fragment.getActivity();
            if (activity != null)
            {
                // The call is settled later, by the picture callback, by the 5-second timeout, or
                // by an immediate rejection inside TakePictureTask.
                activity.runOnUiThread(new TakePictureTask(fragment, call, 0));
            } else
            {
                call.reject("Activity not bound", null, null);
            }
            return;
        }

        call.reject("Preview not started", null, null);
    }

    @Override
    public void hidePreview(PluginCall call)
    {
        if (fragment != null)
        {
            FragmentManager fm = plugin.getBridge().getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.hide(fragment);
            // commitAllowingStateLoss lets the hide proceed even after the activity has saved its
            // state, and the call resolves without waiting for the transaction.
            transaction.commitAllowingStateLoss();
            call.resolve();
            return;
        }

        call.reject("Preview not started", null, null);
    }

    @Override
    public void showPreview(PluginCall call)
    {
        if (fragment != null)
        {
            FragmentManager fm = plugin.getBridge().getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
            call.resolve();
            return;
        }

        call.reject("Preview not started", null, null);
    }

    @Override
    public void zoomIn(PluginCall call)
    {
        if (fragment != null)
        {
            // Nothing is changed on the FLIR view; the call only reports whether a preview exists.
            call.resolve();
            return;
        }

        call.reject("Preview not started", null, null);
    }

    @Override
    public void zoomOut(PluginCall call)
    {
        if (fragment != null)
        {
            call.resolve();
            return;
        }

        call.reject("Preview not started", null, null);
    }
}
