package de.telvito.tislog.mobile.camera.preview;

import android.view.OrientationEventListener;

import androidx.fragment.app.a0;

public final class OrientationListener extends OrientationEventListener {

    public final CameraPreviewFragment fragment;

    public OrientationListener(CameraPreviewFragment fragment, a0 activity) {
        super(activity);
        this.fragment = fragment;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Nothing happens once the fragment has no activity.
        if(fragment.i() == null)
            return;

        int rotation = fragment.getDisplayRotation();

        // Only a changed display rotation reconfigures the transform; all other angle changes are
        // skipped.
        if(fragment.displayRotation == rotation)
            return;

        fragment.configureTransform(fragment.textureView.getWidth(), fragment.textureView.getHeight());
    }
}
