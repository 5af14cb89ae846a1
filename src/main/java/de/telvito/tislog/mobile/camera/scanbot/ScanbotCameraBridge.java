/*
 * Implements the plugin's camera controller on top of a Scanbot preview fragment. setConfig keeps
 * the settings, pushes them into a live fragment and configures the Scanbot view for the activity.
 * Preview start, close and stop are handed to the UI thread as tasks, while hide and show run
 * fragment transactions directly. Capture and zoom reach the UI thread through the fragment's
 * activity. Hide, show, capture and zoom are rejected with "Preview not started" while the
 * fragment field is null.
 */
package de.telvito.tislog.mobile.camera.scanbot;

import android.os.Bundle;

import androidx.appcompat.widget.a0;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraController;
import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.CameraSettings;
import de.telvito.tislog.mobile.camera.flir.StartPreviewTask;
import de.telvito.tislog.mobile.scanbot.api.ScanbotView;
import de.telvito.tislog.mobile.camera.CameraTask;
import de.telvito.tislog.mobile.util.PostedTask;

import org.json.JSONObject;

public final class ScanbotCameraBridge implements CameraController {
    public final CameraPlugin plugin;

    public ScanbotPreviewFragment fragment;
    /**
     * Holds a fresh CameraSettings until setConfig replaces it.
     */
    public CameraSettings settings = new CameraSettings();

    public ScanbotCameraBridge(CameraPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void setConfig(CameraSettings settings) {
        this.settings = settings;

        // A fragment that already exists gets the new plugin and settings. Once its Scanbot view
        // exists, it reruns startScanner on the UI thread, so fill, flash and callbacks follow the
        // new settings.
        if (fragment != null) {
            fragment.plugin = plugin;
            fragment.settings = settings;
            // Refresh configuration of the existing fragment
            var activity = fragment.getActivity();
            if (fragment.scanbotView != null && activity != null) {
                activity.runOnUiThread(new PreviewTask(fragment, ScanbotPreviewFragment.INITIAL_STATE));
            }
        }

        var config = new a0(18);
        config.b = settings.scanbotConfig;
        // A missing "result" object is replaced by an empty one, and optString yields an empty
        // string for each absent key, so every bundle entry is set to a string.
        var result = settings.scanbotOptions.optJSONObject("result");
        if (result == null) result = new JSONObject();
        var bundle = new Bundle();
        bundle.putString("resultOk", result.optString("ok"));
        bundle.putString("resultBadAngles", result.optString("badAngles"));
        bundle.putString("resultBadAspectRatio", result.optString("badAspectRatio"));
        bundle.putString("resultTooSmall", result.optString("tooSmall"));
        bundle.putString("resultOffCenter", result.optString("offCenter"));
        bundle.putString("resultTooDark", result.optString("tooDark"));
        bundle.putString("resultTooNoisy", result.optString("tooNoisy"));
        config.c_2 = bundle;
        // Configured with the bridge's activity rather than the fragment's, so this step does not
        // depend on a preview existing.
        ScanbotView.configure(plugin.getBridge().getActivity(), config);
    }

    @Override
    public boolean isActive() {
        // Active exactly while the fragment field is non-null; this class never assigns that field
        // itself.
        return fragment != null;
    }

    @Override
    public void startPreview(int x, int y, int width, int height, boolean fill, PluginCall call) {
        var activity = plugin.getBridge().getActivity();
        activity.runOnUiThread(new StartPreviewTask(
            this,
            activity,
            x,
            y,
            width,
            height,
            fill,
            call,
            1));
    }

    @Override
    public void close() {
        var activity = plugin.getBridge().getActivity();
        activity.runOnUiThread(new PostedTask(this, 12, activity));
    }

    @Override
    public void stopPreview(PluginCall call) {
        var activity = plugin.getBridge().getActivity();
        activity.runOnUiThread(new CameraTask(this, call, activity, 3));
    }

    @Override
    public void hidePreview(PluginCall call) {
        if (fragment == null) {
            call.reject("Preview not started", null, null);
            return;
        }
        var manager = plugin.getBridge().getActivity().getSupportFragmentManager();
        var transaction = manager.beginTransaction();
        transaction.hide(fragment);
        // commitAllowingStateLoss commits even after the activity has saved its state, where
        // commit would throw.
        transaction.commitAllowingStateLoss();
        call.resolve();
    }

    @Override
    public void showPreview(PluginCall call) {
        if (this.fragment == null) {
            call.reject("Preview not started", null, null);
            return;
        }
        var manager = plugin.getBridge().getActivity().getSupportFragmentManager();
        var transaction = manager.beginTransaction();
        transaction.show(this.fragment);
        transaction.commitAllowingStateLoss();
        call.resolve();
    }

    @Override
    public void takePicture(PluginCall call) {
        if (fragment == null) {
            call.reject("Preview not started", null, null);
            return;
        }
        var activity = fragment.getActivity();
        if (activity == null) {
            call.reject("Activity not bound", null, null);
        } else {
            // The call is not resolved here; CaptureTask either keeps it as pendingCapture or
            // rejects it.
            activity.runOnUiThread(new CaptureTask(fragment, call, 0));
        }
    }

    @Override
    public void zoomIn(PluginCall call) {
        if (fragment == null) {
            call.reject("Preview not started", null, null);
            return;
        }
        var activity = fragment.getActivity();
        if (activity == null) {
            call.reject("Activity not bound", null, null);
            return;
        } else {
            activity.runOnUiThread(new PreviewTask(fragment, 1));
        }
        // Resolved as soon as the zoom step is queued, before it runs, so a missing Scanbot view
        // at run time can no longer reject this call.
        call.resolve();
    }

    @Override
    public void zoomOut(PluginCall call) {
        if (fragment == null) {
            call.reject("Preview not started", null, null);
            return;
        }
        var activity = fragment.getActivity();
        if (activity == null) {
            call.reject("Activity not bound", null, null);
            return;
        } else {
            activity.runOnUiThread(new PreviewTask(fragment, 2));
        }
        call.resolve();
    }
}
