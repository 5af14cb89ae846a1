/*
 * A Runnable posted to the UI thread that either restarts the FLIR camera or re-applies the
 * preview layout on a FlirCameraFragment, as chosen by mode.
 */
package de.telvito.tislog.mobile.camera.flir;

public final class FlirViewTask implements Runnable
{
    public final int mode;
    public final FlirCameraFragment fragment;

    public FlirViewTask(FlirCameraFragment fragment, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        // 0 starts the camera, any other value applies the layout
        switch (mode)
        {
            case 0:
                fragment.startCamera();
                break;

            default:
                fragment.applyLayout();
                break;
        }
    }
}
