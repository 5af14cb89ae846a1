/*
 * Android fragment that inflates a layout looked up by resource name, positions its camera
 * container from stored pixel margins and size, and drives a Scanbot view. onViewCreated wires the
 * flash button, lays out the container and starts the scanner. startScanner applies fill, flash
 * and callbacks before starting the native view by reflection, and pause and resume are forwarded
 * to the native view the same way. setPreviewMargins converts position and size from dp, and
 * layoutPreview applies them, either at once on the UI thread or when the view is first created.
 */
package de.telvito.tislog.mobile.camera.scanbot;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.CameraSettings;
import de.telvito.tislog.mobile.scanbot.api.ScanbotView;

/**
 * Hosts the Scanbot view inside a positioned container. plugin and settings must be set before
 * the view is created, because view setup reads settings.
 */
public class ScanbotPreviewFragment extends Fragment {
    public static final int INITIAL_STATE = 0;

    public float zoomLevel = 0.0f;
    public boolean flashOn = false;

    public CameraPlugin plugin;
    public CameraSettings settings;

    public int marginLeft;
    public int marginTop;
    public int width;
    public int height;
    public boolean fillPreview;

    public ImageButton flashButton;
    public ScanbotView scanbotView;
    public View rootView;

    /**
     * The capture call waiting for a result, or null; CaptureTask refuses a second capture while
     * this is set and rejects the call after its timeout.
     */
    public PluginCall pendingCapture;

    @Override
    public final void onPause() {
        // Native pause runs before super.onPause, and native resume runs after super.onResume, so
        // the native view pauses while the fragment is still resumed and resumes only once it is;
        // reflection failures are logged, never thrown.
        var delegate = scanbotView.nativeView;
        try {
            ScanbotView.onPauseMethod.invoke(delegate);
        } catch (Exception e) {
            Log.e("ScanbotView", "Failed to invoke onPause", e);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        var delegate = scanbotView.nativeView;
        try {
            ScanbotView.onResumeMethod.invoke(delegate);
        } catch (Exception e) {
            Log.e("ScanbotView", "Failed to invoke onResume", e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getResources().getIdentifier("fragment_camera_scanbot",
            "layout",
            getActivity().getPackageName()), container, false);
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        this.rootView = rootView;

        scanbotView = rootView.findViewById(
            getResources().getIdentifier("scanbot_view", "id", getActivity().getPackageName())
        );

        flashButton = rootView.findViewById(
            getResources().getIdentifier("flash_button", "id", getActivity().getPackageName()));

        // Set the initial state of the flash button
        if (settings.flashMode == 4) {
            flashOn = true;
        }
        var iconFlashOff = getResources().getDrawable(getResources().getIdentifier("ic_flash_off", "drawable", getActivity().getPackageName()));
        var iconFlashOn = getResources().getDrawable(getResources().getIdentifier("ic_flash_on", "drawable", getActivity().getPackageName()));
        flashButton.setImageDrawable(flashOn ? iconFlashOn : iconFlashOff);

        // Toggle the flash of the camera
        flashButton.setOnClickListener(new FlashToggleListener(this, iconFlashOn, iconFlashOff, 0));

        layoutPreview();
        startScanner();
    }

    public final void startScanner() {
        scanbotView.setFill(fillPreview);
        scanbotView.setUseFlash(flashOn);

        // The auto-snapping callback is registered only when it is enabled, while the take-picture
        // callback is always set; each gets its own ScanbotCallbacks instance.
        if (settings.autoSnapping) {
            scanbotView.setAutoSnappingCallback(new ScanbotCallbacks(this));
        }
        scanbotView.setTakePictureCallback(new ScanbotCallbacks(this));

        var delegate = scanbotView.nativeView;
        try {
            ScanbotView.startMethod.invoke(delegate);
        } catch (Exception e) {
            Log.e("ScanbotView", "Failed to invoke start", e);
        }
    }

    public final void setPreviewMargins(DisplayMetrics metrics, int marginLeft, int marginTop, int width, int height, boolean fillPreview) {
        // Converts dp to px: at density 2.0 a margin of 16 dp becomes 32 px. The int cast drops
        // fractions, so at density 1.5, 7 dp gives 10.5 px and becomes 10.
        this.marginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginLeft, metrics);
        this.marginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTop, metrics);
        this.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        this.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
        this.fillPreview = fillPreview;

        var activity = getActivity();
        // Before the view exists the values are only stored; onViewCreated then calls
        // layoutPreview itself.
        if (rootView != null && activity != null) {
            activity.runOnUiThread(new PreviewTask(this, 3));
        }
    }

    public final void layoutPreview() {
        FrameLayout container = rootView.findViewById(getResources().getIdentifier("camera_container", "id", getActivity().getPackageName()));

        // Only the left and top margins are set, so the container sits at that offset with the
        // stored width and height in pixels.
        var params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, marginTop, 0, 0);
        container.setLayoutParams(params);
    }
}
