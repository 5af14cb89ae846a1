/*
 * Runs on the UI thread from CameraCommands.startPreview and starts or updates the preview. It
 * closes plugin.torch, creates the fragment on first use, and copies the current settings and the
 * dp geometry, converted to pixels, into the fragment. It adds the fragment to the activity once
 * and sets up the preview if the fragment is already attached. The call is resolved without
 * waiting for the camera to open.
 */
package de.telvito.tislog.mobile.camera.v19;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.vehicleCheck.R;

public final class CameraStarter implements Runnable
{
    public final CameraCommands commands;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final boolean fill;
    public final PluginCall call;

    public CameraStarter(CameraCommands commands, int left, int top, int width, int height, boolean fill, PluginCall call)
    {
        this.commands = commands;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fill = fill;
        this.call = call;
    }

    @Override
    public final void run()
    {
        CameraPlugin plugin = commands.plugin;

        if (plugin.torch != null)
        {
            // Close the other open camera session first

            plugin.torch.close();
            plugin.torch = null;
        }

        if (commands.fragment == null)
        {
            commands.fragment = new CameraPreviewFragment(plugin.getBridge().getActivity());
        }

        CameraPreviewFragment fragment = commands.fragment;

        // Settings are copied on every start, so a setConfig made while no fragment existed takes
        // effect here.
        fragment.settings = commands.settings;

        AppCompatActivity activity = fragment.activity;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // dp are converted to pixels by display density: at density 3.0, 360 dp becomes 1080 px,
        // and the cast drops any fraction.
        fragment.marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, dm);
        fragment.marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, dm);
        fragment.previewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
        fragment.previewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);

        fragment.cover = fill;

        // The commit runs later, so on the first start the fragment is not attached yet;
        // onCreateView then calls setupPreview itself.
        if (!fragment.fragmentAdded)
        {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment_container_view, fragment, null);
            fragmentTransaction.commitAllowingStateLoss();
            fragment.fragmentAdded = true;
        }

        // On later starts the fragment is attached, and setupPreview applies the new geometry at
        // once.
        if (fragment.getActivity() != null && activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) != null)
        {
            fragment.setupPreview();
        }

        call.resolve();
    }
}
