/*
 * Sizes and positions the preview container from pixel values set by CameraStarter, creates the
 * CameraPreview once, and ties the camera to the fragment's lifecycle. setupPreview runs from
 * onCreateView, from onResume and from CameraStarter; it opens the camera chosen by
 * settings.cameraFacing, and onPause releases that camera. The layout and view ids are looked up
 * by name at runtime.
 */
package de.telvito.tislog.mobile.camera.v19;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.telvito.tislog.mobile.camera.CameraSettings;

public final class CameraPreviewFragment extends Fragment
{
    /**
     * CameraStarter sets this once it has added the fragment, so the fragment is added to the
     * activity only once.
     */
    public boolean fragmentAdded = false;

    public CameraSettings settings;

    public final AppCompatActivity activity;

    /**
     * The preview size and margins are in pixels, converted from dp by CameraStarter.
     */
    public int previewHeight;
    public int previewWidth;
    public int marginTop;
    public int marginLeft;

    /**
     * True in fill mode: the preview overflows the frame, and PictureResultCallback crops the
     * picture to match.
     */
    public boolean cover;
    public View rootView;
    public CameraPreview preview;

    public CameraPreviewFragment(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        if (preview != null)
        {
            // -1 only releases the camera. onResume calls setupPreview, which opens it again.
            preview.openCamera(-1);
        }
    }

    /**
     * Needs rootView from onCreateView and settings from CameraStarter. Repeated calls only resize
     * the container, because the preview is created once and openCamera skips an id that is
     * already open.
     */
    public final void setupPreview()
    {
        // Update preview size

        FrameLayout container = rootView.findViewById(
                getResources().getIdentifier("frame_container", "id", activity.getPackageName()));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);

        container.setLayoutParams(params);

        if (preview == null)
        {
            preview = new CameraPreview(this, getActivity());
            FrameLayout frame = rootView.findViewById(getResources().getIdentifier("video_view", "id", activity.getPackageName()));
            frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frame.addView(preview);
            frame.setEnabled(false);

        }

        // cameraFacing 1 selects the front camera; any other value selects the back camera.
        preview.openCamera(settings.cameraFacing == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        setupPreview();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int id = getResources().getIdentifier("camera_preview_activity", "layout", activity.getPackageName());

        rootView = inflater.inflate(id, container, false);

        setupPreview();

        return rootView;
    }
}
