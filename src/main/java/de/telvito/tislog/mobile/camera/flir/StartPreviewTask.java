/*
 * Creates or updates the camera preview fragment for one of three controller kinds, running on the
 * UI thread and settling the PluginCall. mode picks both the branch and the cast of controller,
 * and the cast happens outside the try. So the mode must match the controller's class. Each branch
 * first switches off and drops any plugin torch. It then either builds a fresh fragment, gives it
 * the controller's settings and bounds and adds it to fragment_container_view, or, if the
 * controller already has a fragment, only passes the new bounds. The call resolves right after,
 * and any exception becomes a rejection carrying the stack trace.
 */
package de.telvito.tislog.mobile.camera.flir;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraController;
import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.TorchController;
import de.telvito.tislog.mobile.camera.scanbot.PreviewTask;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotCameraBridge;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.Camera2Controller;
import de.telvito.tislog.mobile.camera.preview.CameraActionRunnable;
import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.vehicleCheck.R;

public final class StartPreviewTask implements Runnable
{
    /**
     * Held as the interface type; run casts it according to mode.
     */
    public final CameraController controller;
    public final AppCompatActivity activity;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final boolean fill;
    public final PluginCall pluginCall;
    // 0 = FLIR, 1 = Scanbot, any other value = Camera2
    public final int mode;

    public StartPreviewTask(CameraController controller, AppCompatActivity activity, int left, int top, int width, int height, boolean fill, PluginCall pluginCall, int mode)
    {
        this.mode = mode;
        this.controller = controller;
        this.activity = activity;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fill = fill;
        this.pluginCall = pluginCall;
    }

    /**
     * Fixes mode to 2, so run always takes the Camera2 branch; the arguments come in a different
     * order than in the first constructor.
     */
    public StartPreviewTask(Camera2Controller controller, int left, int top, int width, int height, boolean fill, AppCompatActivity activity, PluginCall pluginCall)
    {
        mode = 2;
        this.controller = controller;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fill = fill;
        this.activity = activity;
        this.pluginCall = pluginCall;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0:
                // FlirCameraController.startPreview passes mode 0.
                var flir = (FlirCameraController) this.controller;
                this.run(flir, activity, left, top, width, height, fill, pluginCall);
                break;

            case 1:
                var scanbot = (ScanbotCameraBridge) this.controller;
                this.run(scanbot, activity, left, top, width, height, fill, pluginCall);
                break;

            default:
                var camera = (Camera2Controller) this.controller;
                this.run(camera, left, top, width, height, fill, activity, pluginCall);
                break;
        }
    }

    private void run(FlirCameraController controller, AppCompatActivity activity, int left, int top, int width, int height, boolean fill, PluginCall call)
    {
        try
        {
            // A running torch is switched off, and the plugin's reference is cleared, before any
            // preview is created or moved.
            TorchController torch = controller.plugin.torch;
            if (torch != null)
            {
                torch.close();
                controller.plugin.torch = null;
            }

            var fragment = controller.fragment;
            // A null fragment means no FLIR preview exists yet; otherwise only the bounds change
            // and no second fragment is added.
            if (fragment == null)
            {
                // Create the FLIR preview fragment
                fragment = new FlirCameraFragment();
                controller.fragment = fragment;

                // Pass config to fragment
                fragment.config = controller.config;

                // Start camera if fragment is attached
                Activity attachedActivity = fragment.getActivity();
                // flirView is still null on a fresh fragment, so this branch does not run here.
                // onViewCreated starts the camera once the view exists.
                if (fragment.flirView != null && attachedActivity != null)
                {
                    attachedActivity.runOnUiThread(new FlirViewTask(fragment, 0));
                }

                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // rootView is still null here, so configure only stores the pixel values, and
                // onViewCreated applies them after the transaction runs.
                controller.fragment.configure(metrics, left, top, width, height, fill);

                // Embed the fragment
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.fragment_container_view, controller.fragment, null);
                // The commit is asynchronous, so the view is created and the camera started only
                // after this method has already resolved the call.
                transaction.commitAllowingStateLoss();
            } else
            {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // This task already runs on the UI thread, so the runOnUiThread inside configure
                // applies the layout immediately.
                fragment.configure(metrics, left, top, width, height, fill);
            }

            call.resolve();
        } catch (Exception e)
        {
            // If the failure came after the fragment was stored, controller.fragment stays set,
            // and the next start only updates the bounds.
            call.reject("Failed to start preview: " + CameraPlugin.stackTraceToString(e), null, null);
        }
    }

    private void run(ScanbotCameraBridge controller, AppCompatActivity activity, int left, int top, int width, int height, boolean fill, PluginCall call)
    {
        var plugin = controller.plugin;

        try
        {
            TorchController torch = plugin.torch;
            if (torch != null)
            {
                torch.close();
                plugin.torch = null;
            }

            // Same flow as the FLIR branch, but the fragment also receives the plugin and the
            // controller's settings object.
            ScanbotPreviewFragment fragment = controller.fragment;
            if (fragment == null)
            {
                // Create preview fragment
                fragment = new ScanbotPreviewFragment();
                controller.fragment = fragment;

                // Set preview settings
                fragment.plugin = plugin;
                fragment.settings = controller.settings;

                Activity attachedActivity = fragment.getActivity();
                // The INITIAL_STATE task is only posted when the fragment already has both a view
                // and an activity.
                if (fragment.scanbotView != null && attachedActivity != null)
                {
                    attachedActivity.runOnUiThread(new PreviewTask(fragment, ScanbotPreviewFragment.INITIAL_STATE));
                }

                // Pass settings to fragment
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                controller.fragment.setPreviewMargins(metrics, left, top, width, height, fill);

                // Embed the generated fragment
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.fragment_container_view, controller.fragment, null);
                transaction.commitAllowingStateLoss();
            } else
            {
                // Preview already existing, only update layout with new arguments
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // setPreviewMargins receives the same dp values and fill flag that a new fragment
                // would.
                fragment.setPreviewMargins(metrics, left, top, width, height, fill);
            }

            call.resolve();
        } catch (Exception e)
        {
            call.reject("Failed to start preview: " + CameraPlugin.stackTraceToString(e), null, null);
        }
    }

    private void run(Camera2Controller controller, int left, int top, int width, int height, boolean fill, AppCompatActivity activity, PluginCall call)
    {
        var plugin = controller.plugin;
        try
        {
            TorchController torch = plugin.torch;
            if (torch != null)
            {
                torch.close();
                plugin.torch = null;
            }

            var fragment = controller.fragment;
            if (fragment == null)
            {
                // Create preview fragment
                fragment = new CameraPreviewFragment();
                controller.fragment = fragment;

                // Set preview settings
                fragment.plugin = plugin;
                fragment.options = controller.settings;

                Activity attachedActivity = fragment.getActivity();
                // A fragment created just above is not attached yet, so getActivity returns null
                // and APPLY_SETTINGS is not posted on this path.
                if(attachedActivity!=null)
                {
                    attachedActivity.runOnUiThread(new CameraActionRunnable(fragment, CameraActionRunnable.APPLY_SETTINGS));
                }

                // Pass settings to fragment
                DisplayMetrics metrics = plugin.getBridge().getActivity().getResources().getDisplayMetrics();
                controller.fragment.setPreviewBounds(
                        metrics, left, top, width, height, fill);

                // Embed the generated fragment
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.fragment_container_view, controller.fragment, null);
                // As in the other branches, the fragment joins fragment_container_view
                // asynchronously, and the call resolves before the fragment is shown.
                transaction.commitAllowingStateLoss();
            } else
            {
                // Preview already existing, only update layout with new arguments
                DisplayMetrics metrics = plugin.getBridge().getActivity().getResources().getDisplayMetrics();
                fragment.setPreviewBounds(
                        metrics, left, top, width, height, fill);
            }

            call.resolve();
        } catch (Exception e)
        {
            call.reject("Failed to start preview: " + CameraPlugin.stackTraceToString(e), null, null);
        }
    }
}
