/*
 * Hosts the FLIR camera view in a fragment whose layout and view ids are looked up by name in the
 * host app's resources. Start, pause, resume, capture and reading the picture go through reflected
 * methods of FLIRView, invoked on its inner flirView object, and each reflection failure is logged
 * rather than thrown. configure receives position and size and stores them in pixels. They are
 * applied to the camera container in onViewCreated, or on the UI thread once the view exists.
 * pendingCall holds at most one capture request, and the picture callback resolves it with a JPEG
 * data URL.
 */
package de.telvito.tislog.mobile.camera.flir;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.CameraSettings;
import de.telvito.tislog.mobile.flir.api.FLIRView;

public class FlirCameraFragment extends Fragment
{
    public static final int DEFAULT_MODE = 0;

    public CameraSettings config;
    public int marginLeft, marginTop, width, height;
    public View rootView;
    public FLIRView flirView;
    /**
     * TakePictureTask sets this before a capture. Whichever settles it first, the picture callback
     * or the timeout, clears it.
     */
    public PluginCall pendingCall;

    // Pauses the FLIR view when the fragment is paused
    @Override
    public final void onPause()
    {
        // flirView is only set in onViewCreated, so this expects the view to have been created.
        final Object target = this.flirView.flirView;
        try
        {
            // The view is paused before the fragment's own pause and resumed after the fragment's
            // own resume.
            FLIRView.onPauseMethod.invoke(target);
        } catch (Exception e)
        {
            Log.e("FLIRView", "Failed to invoke onPause", e);
        }
        super.onPause();
    }

    // Resumes the FLIR view when the fragment is resumed
    @Override
    public final void onResume()
    {
        super.onResume();
        final Object target = this.flirView.flirView;
        try
        {
            FLIRView.onResumeMethod.invoke(target);
        } catch (Exception e)
        {
            Log.e("FLIRView", "Failed to invoke onResume", e);
        }
    }

    // Binds the created view, then lays it out and starts the camera
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        this.rootView = view;
        final String packageName = getActivity()
                .getPackageName();
        final Resources resources = getResources();

        final int flirViewId = resources.getIdentifier("flir_view", "id", packageName);
        flirView = view.findViewById(flirViewId);

        // The layout is applied before starting so the container gets the size from configure,
        // which may have run before the view existed.
        applyLayout();
        startCamera();
    }

    public final void startCamera()
    {
        this.flirView.setTakePictureCallback((ok) ->
        {
            var call = pendingCall;
            if (call == null)
            {
                return;
            }

            // This is cleared before the call is settled, so a timeout that fires later finds no
            // matching call and does nothing.
            pendingCall = null;

            byte[] picture = null;
            try
            {
                // The bytes are only read when ok is true; a failed read leaves picture null, and
                // the call is then rejected.
                picture = ok ? (byte[]) FLIRView.getTakenPictureDataMethod.invoke(flirView.flirView) : null;
            } catch (Exception e)
            {
                Log.e("FLIRView", "Failed to invoke getTakenPictureData", e);
            }
            if (picture != null)
            {
                JSObject result = new JSObject();
                // NO_WRAP keeps the Base64 text on one line, giving a result like { image:
                // "data:image/jpeg;base64,..." }.
                result.put("image", "data:image/jpeg;base64," + Base64.encodeToString(picture, Base64.NO_WRAP));
                call.resolve(result);
            } else
            {
                call.reject("takePicture failed", null, null);
            }
        });

        try
        {
            FLIRView.startMethod.invoke(flirView.flirView);
        } catch (Exception e)
        {
            Log.e("FLIRView", "Failed to invoke start", e);
        }
    }

    public final void configure(DisplayMetrics metrics, int left, int top, int width, int height, boolean fill)
    {
        // Converts dp to pixels: at density 2.0, left = 10 becomes 20 px, and the int cast
        // truncates any fraction.
        this.marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, metrics);
        this.marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, metrics);
        this.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        this.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);

        Activity activity = getActivity();
        // Before the view exists, only the fields are stored. onViewCreated applies them through
        // applyLayout.
        if (rootView != null && activity != null)
        {
            activity.runOnUiThread(new FlirViewTask(this, 1));
        }
    }

    public final void applyLayout()
    {
        final String packageName = getActivity().getPackageName();
        final Resources resources = getResources();

        final int containerId = resources.getIdentifier("camera_container", "id", packageName);
        final FrameLayout container = rootView.findViewById(containerId);
        // Width and height are the pixel values from configure and are zero if configure has not
        // run; the right and bottom margins are always zero.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, marginTop, 0, 0);
        container.setLayoutParams(params);
    }

    // Inflates the FLIR camera layout
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final String packageName = getActivity()
                .getPackageName();
        final Resources resources = getResources();

        final int fragmentLayoutId = resources.getIdentifier("fragment_camera_flir", "layout", packageName);
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(fragmentLayoutId, container, false);
    }
}
