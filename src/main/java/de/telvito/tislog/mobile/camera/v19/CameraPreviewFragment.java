package de.telvito.tislog.mobile.camera.v19;

import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.n;
import androidx.fragment.app.x;

import de.telvito.tislog.mobile.camera.CameraSettings;

public final class CameraPreviewFragment extends x
{
    /**
     * Set by CameraStarter as soon as it commits the add transaction.
     */
    public boolean fragmentAdded = false;

    public CameraSettings settings;

    public final n activity;

    public int previewHeight;
    public int previewWidth;
    public int marginTop;
    public int marginLeft;

    public boolean cover;
    public View rootView;
    public CameraPreview preview;

    public CameraPreviewFragment(n activity)
    {
        this.activity = activity;
    }

    @Override
    public final void B()
    {
        super.B();

        if (preview != null)
        {
            // -1 only releases the camera. C() calls setupPreview, which opens it again.
            preview.openCamera(-1);
        }
    }

    /**
     * Called on several paths, so it must be repeatable. The CameraPreview is created once, and
     * openCamera skips an already open id. Size and margins are the pixel values set by
     * CameraStarter.
     */
    public final void setupPreview()
    {
        // Update preview size

        FrameLayout rl = rootView.findViewById(
                m().getIdentifier("frame_container", "id", activity.getPackageName()));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewHeight);
        params.setMargins(marginLeft, marginTop, 0, 0);

        rl.setLayoutParams(params);

        if (preview == null)
        {
            preview = new CameraPreview(this, i());
            FrameLayout frame = rootView.findViewById(m().getIdentifier("video_view", "id", activity.getPackageName()));
            frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frame.addView(preview);
            frame.setEnabled(false);

        }

        // cameraFacing 1 selects front and anything else back. The facing constants are used
        // directly as camera ids.
        preview.openCamera(settings.cameraFacing == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Override
    public final void C()
    {
        super.C();

        setupPreview();
    }

    @Override
    public final View v(LayoutInflater inflater, ViewGroup container)
    {
        int id = m().getIdentifier("camera_preview_activity", "layout", activity.getPackageName());

        rootView = inflater.inflate(id, container, false);

        setupPreview();

        return rootView;
    }
}
