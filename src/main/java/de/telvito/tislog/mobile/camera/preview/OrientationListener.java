/*
 * Reacts to device orientation events by calling the fragment's configureTransform with the
 * texture view's current size. It does so only while the fragment is attached and only when
 * getDisplayRotation differs from the stored displayRotation; the raw orientation angle is
 * ignored.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.view.OrientationEventListener;

import androidx.fragment.app.FragmentActivity;

public final class OrientationListener extends OrientationEventListener {

    public final CameraPreviewFragment fragment;

    public OrientationListener(CameraPreviewFragment fragment, FragmentActivity activity) {
        super(activity);
        this.fragment = fragment;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if(fragment.getActivity() == null)
            return;

        int rotation = fragment.getDisplayRotation();

        if(fragment.displayRotation == rotation)
            return;

        fragment.configureTransform(fragment.textureView.getWidth(), fragment.textureView.getHeight());
    }
}
