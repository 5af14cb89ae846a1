/*
 * Listens to the orientation sensor and reruns the preview's camera configuration when the display
 * rotation changes; CameraPreview's surface callbacks enable and disable it.
 */
package de.telvito.tislog.mobile.camera.v19;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import androidx.fragment.app.FragmentActivity;

public final class OrientationTracker extends OrientationEventListener
{
    public final CameraPreview preview;

    public OrientationTracker(CameraPreview preview, FragmentActivity activity)
    {
        super(activity, SensorManager.SENSOR_DELAY_NORMAL);
        this.preview = preview;
    }

    @Override
    public final void onOrientationChanged(int orientation)
    {
        // Recalculate the camera configuration when the display rotation has changed.

        int newDeviceRotation = ((Activity) preview.getContext()).getWindowManager().getDefaultDisplay().getRotation();
        // Sensor events arrive often, so comparing display rotations reconfigures only on an
        // actual rotation step. The initial -1 makes the first event reconfigure.
        if (newDeviceRotation != preview.deviceRotation)
        {
            preview.deviceRotation = newDeviceRotation;
            preview.applyCameraConfiguration();
        }
    }
}
