/*
 * Surface the camera draws its preview into; it passes touch events to a ScaleGestureDetector
 * whose listener is the CameraPreview, which turns pinches into zoom.
 */
package de.telvito.tislog.mobile.camera.v19;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

public final class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
    public final ScaleGestureDetector detector;

    public CameraSurface(FragmentActivity activity, ScaleGestureDetector.OnScaleGestureListener scaleListener)
    {
        super(activity);

        detector = new ScaleGestureDetector(activity, scaleListener);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // The touch is reported as handled only when the detector consumed it.
        if (detector.onTouchEvent(event))
        {
            return true;
        }

        return false;
    }

    /**
     * Empty, because CameraPreview handles the surface lifecycle through its own registration on
     * this surface's holder.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {

    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {

    }
}
