/*
 * Owns one android.hardware.Camera, shows its preview on a CameraSurface child, and derives the
 * camera parameters from the fragment's size, the display rotation and the fragment's settings.
 * applyCameraConfiguration is the central step: it stops the preview, recomputes orientation,
 * preview size, picture size and modes, and then restarts the preview. Surface callbacks, measure,
 * layout, orientation changes and setConfig all call it. openCamera decides which camera is open,
 * with cameraId -1 meaning none. Pinch gestures from the surface change the zoom, and capturePhoto
 * starts the picture chain that ends in PictureResultCallback.
 */
package de.telvito.tislog.mobile.camera.v19;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.util.PostedTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Layout that hosts the camera preview surface and configures the camera.
 */
public final class CameraPreview extends RelativeLayout implements
        SurfaceHolder.Callback, ScaleGestureDetector.OnScaleGestureListener
{
    public static final int DEFAULT_CAMERA_ID = Camera.CameraInfo.CAMERA_FACING_BACK;

    public final CameraPreviewFragment fragment;

    /**
     * Null while no camera is open; openCamera both sets and releases it.
     */
    public Camera camera;

    /**
     * Chosen by chooseBestPreviewSize in sensor orientation; onLayout swaps its sides when the
     * display orientation is 90 or 270.
     */
    public Camera.Size previewSize;
    /**
     * Read once when the camera opens and then changed in place; each change takes effect only
     * when it is passed to camera.setParameters.
     */
    public Camera.Parameters parameters;

    /**
     * -1 means no camera is open, which also lets openCamera(-1) return early when the camera is
     * already closed.
     */
    public int cameraId = -1;

    public final OrientationTracker orientationTracker;

    /**
     * This variable tracks which rotation was last observed.
     */
    public int deviceRotation = -1;

    /**
     * This variable tracks the rotation that we apply to the preview image, relative to its order from the camera.
     */
    public int displayOrientation;

    /**
     * Kept as a float so fractional zoom steps add up; it is rounded when passed to setZoom and
     * resynced on each configuration.
     */
    public float zoom;
    /**
     * Zoom at the start of a pinch; onScale adds to this value, not to the running zoom.
     */
    public float zoomAtScaleStart;

    public final CameraSurface surface;

    public CameraPreview(CameraPreviewFragment fragment, FragmentActivity activity)
    {
        super(activity);

        this.fragment = fragment;

        // The surface's scale detector reports to this preview, which handles the zoom.
        surface = new CameraSurface(activity, this);
        surface.setWillNotDraw(false);
        addView(surface);

        SurfaceHolder holder = surface.getHolder();
        // This preview, not the surface, receives the holder callbacks, so the camera is
        // configured and stopped as the surface appears and goes away.
        holder.addCallback(this);
        // This legacy surface type is deprecated and is set automatically on newer platform
        // releases.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //  Track changes of the device rotation

        orientationTracker = new OrientationTracker(this, activity);
    }

    /**
     * Width and height must already be in sensor orientation; the caller swaps them when the
     * display is turned 90 or 270 degrees. A size within 0.1 of the target ratio wins by closest
     * height. For a 1920x1080 target (ratio 1.78), 1920x1080 beats 1280x720, and 1440x1080 (ratio
     * 1.33) is ignored. If no size matches the ratio, the closest height wins. Ties keep the
     * earlier size in the list.
     */
    public final Camera.Size chooseBestPreviewSize(int width, int height)
    {
        // The preview size has to be one of the camera's supported preview sizes.
        // Choose the supported size that closest matches the requested size.

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        Camera.Size selectedPreviewSize = null;

        double targetRatio = (double) width / (double) height;

        // Try to find a size matching the aspect ratio
        double selectedPreviewHeightDelta = Double.MAX_VALUE;

        for (Camera.Size size : previewSizes)
        {
            double sizeRatio = (double) size.width / (double) size.height;
            double ratioDelta = Math.abs(sizeRatio - targetRatio);
            double heightDelta = Math.abs((double) size.height - height);

            if (ratioDelta <= 0.1 && heightDelta < selectedPreviewHeightDelta)
            {
                selectedPreviewSize = size;
                selectedPreviewHeightDelta = Math.abs(size.height - height);
            }
        }

        if (selectedPreviewSize == null)
        {
            // Give up matching the aspect ratio. Just go with the size that closest matches the heights.
            double selectedPreviewHalfHeightDelta = Double.MAX_VALUE;

            for (Camera.Size size : previewSizes)
            {
                double heightDelta = Math.abs((double) size.height - height);

                if (heightDelta < selectedPreviewHalfHeightDelta)
                {
                    selectedPreviewHalfHeightDelta = Math.abs(size.height - height);
                    selectedPreviewSize = size;
                }
            }
        }

        return selectedPreviewSize;
    }

    public final void applyCameraConfiguration()
    {
        // This method is reached from many callbacks before any camera exists; returning early
        // leaves everything untouched.
        if (camera == null)
        {
            return;
        }

        try
        {
            // The Camera API expects the preview to be stopped before its size changes. Errors
            // here, such as no preview running, are ignored so that reconfiguration continues.
            camera.stopPreview();
        }
        catch (Exception e)
        {
            // Ignore
        }

        // This also cancels an autofocus started by CameraCommands.takePicture. That method's delayed fallback
        // does not depend on the focus callback.
        camera.cancelAutoFocus();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Only the facing and the sensor orientation of the open camera are used below.
        camera.getCameraInfo(cameraId, cameraInfo);

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

        int degrees = 0;

        // degrees is how far the display is turned from its natural orientation.
        switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Example: a back camera mounted at 90 with the display at 0 gives (90 - 0 + 360) % 360 =
        // 90. A front camera mounted at 270 gives (270 + 0) % 360 = 270, which is mirrored to 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
        }
        else
        {   // Back-facing
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        // At 0 or 180 the sensor image has the view's orientation. At 90 or 270 its width lines up
        // with the view's height, so the requested size is swapped.
        if (displayOrientation % 180 == 0)
        {
            previewSize = chooseBestPreviewSize(fragment.previewWidth, fragment.previewHeight);
        }
        else
        {
            previewSize = chooseBestPreviewSize(fragment.previewHeight, fragment.previewWidth);
        }

        // Picture size

        int photoWidth = fragment.settings.maxWidth;
        int photoHeight = fragment.settings.maxHeight;

        {
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();

            // Sides are compared as the larger and the smaller, so a 1200x1600 request counts the
            // same as 1600x1200. With that request 1280x960 qualifies, but 1600x1200 does not,
            // because both sides must be strictly smaller.
            int maxRequested = Math.max(photoWidth, photoHeight);
            int minRequested = Math.min(photoWidth, photoHeight);

            Camera.Size selectedPictureSize = null;

            // Choose the largest supported size that is smaller than the requested size in both dimensions.

            int selectedPictureArea = Integer.MIN_VALUE;

            for (Camera.Size size : pictureSizes)
            {
                int sizeMax = Math.max(size.width, size.height);
                int sizeMin = Math.min(size.width, size.height);

                if (maxRequested > sizeMax && minRequested > sizeMin)
                {
                    int sizeArea = sizeMax * sizeMin;
                    if (sizeArea > selectedPictureArea)
                    {
                        selectedPictureSize = size;
                        selectedPictureArea = sizeArea;
                    }
                }
            }

            // Reached when every supported size is at least as large as the request on some side;
            // the size with the smallest area is then taken.
            if (selectedPictureSize == null)
            {
                // Choose the smallest supported size to minimize the waste of resources.
                int smallestPictureArea = Integer.MAX_VALUE;
                for (Camera.Size size : pictureSizes)
                {
                    int sizeArea = size.width * size.height;
                    if (sizeArea < smallestPictureArea)
                    {
                        smallestPictureArea = sizeArea;
                        selectedPictureSize = size;
                    }
                }
            }

            try
            {
                parameters.setPictureSize(selectedPictureSize.width, selectedPictureSize.height);
                parameters.setPreviewSize(previewSize.width, previewSize.height);

                String flashMode;

                // Setting 3 selects off, 2 selects on, 4 selects torch, and any other value
                // selects auto. If the chosen mode is unsupported, the camera's current flash mode
                // stays as it is.
                switch (fragment.settings.flashMode)
                {
                    case 3:
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        break;

                    case 2:
                        flashMode = Camera.Parameters.FLASH_MODE_ON;
                        break;

                    case 4:
                        flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        break;

                    default:
                        flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        break;
                }

                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (supportedFlashModes != null && supportedFlashModes.contains(flashMode))
                {
                    parameters.setFlashMode(flashMode);
                }

                // Enable continuous auto focus if possible

                List<String> supportedFocusModes = parameters.getSupportedFocusModes();

                // Continuous picture focus is preferred for the live preview. takePicture switches
                // to auto focus only for its single focus run, and the reconfiguration after each
                // picture switches back.
                if (supportedFocusModes != null)
                {
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                    else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }

                List<String> balance = parameters.getSupportedWhiteBalance();
                if (balance != null && balance.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
                    parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

                List<String> sceneModes = parameters.getSupportedSceneModes();
                if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO))
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

                parameters.setJpegQuality(100);
                parameters.setPreviewFormat(ImageFormat.YV12);
                parameters.setPictureFormat(ImageFormat.JPEG);

                if (parameters.isZoomSupported())
                {
                    // Resyncs the float zoom with the integer value held in parameters, dropping
                    // any fraction.
                    zoom = parameters.getZoom();
                }

                // The order matters: parameters first, then orientation and surface, and
                // startPreview last. Any exception is logged and leaves the preview stopped.
                camera.setParameters(parameters);

                camera.setDisplayOrientation(displayOrientation);

                camera.setPreviewDisplay(surface.getHolder());

                camera.startPreview();
            }
            catch (Exception e)
            {
                Log.e("PreviewFragment", "An error occurred while trying to initialize the camera", e);
            }
        }
    }

    public final void openCamera(int cameraId)
    {
        // Reopening the same id is skipped, so repeated setupPreview calls keep the running
        // camera, and openCamera(-1) with nothing open does nothing.
        if (this.cameraId == cameraId)
        {
            return;
        }

        // Any open camera is released and all camera state is cleared first, so a failed open
        // below still leaves a consistent closed state.
        if (camera != null)
        {
            camera.release();
            camera = null;
            this.cameraId = -1;
            parameters = null;
        }

        // A negative id only closes the camera. Camera.open can throw, for example when the camera
        // is in use, and then cameraId returns to -1 with camera still null.
        if (cameraId > -1)
        {
            this.cameraId = cameraId;

            try
            {
                camera = Camera.open(this.cameraId);

                if (camera != null)
                    parameters = camera.getParameters();
                else
                    this.cameraId = -1;
            }
            catch (Exception e)
            {
                this.cameraId = -1;
            }
        }
    }

    public final void capturePhoto(PluginCall call)
    {
        try
        {
            // A fresh flag is made for each capture; it is shared by the fallback below and by
            // PictureResultCallback, which claims it before any processing.
            AtomicBoolean fired = new AtomicBoolean(false);

            //  Delayed fallback that shares the fired flag with the picture callback,
            //  in case the picture callback is never called.

            postDelayed(new PostedTask(fired, 15, call), 10000);

            // Only the JPEG callback is passed; the shutter and raw callbacks are null. The
            // preview stops during the capture, and PictureResultCallback restarts it through
            // applyCameraConfiguration.
            this.camera.takePicture(null, null, new PictureResultCallback(this, fired, call));
        }
        catch (Exception e)
        {
            Log.e("PreviewFragment", "An error occurred", e);
            call.reject("TakePicture failed", null, null);
        }
    }

    /**
     * Called when the surface size changes.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // The full configuration and the relayout run again whenever the surface changes.
        applyCameraConfiguration();
        requestLayout();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        // Orientation events keep the configuration in step with the display rotation. Without a
        // sensor the tracker stays off, and only surface and layout callbacks reconfigure.
        if (orientationTracker.canDetectOrientation())
        {
            orientationTracker.enable();
        }
        else
        {
            orientationTracker.disable();
        }

        applyCameraConfiguration();
        requestLayout();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        orientationTracker.disable();

        if (camera != null)
        {
            // The camera stays open here; the fragment releases it when it pauses, through
            // openCamera(-1).
            camera.stopPreview();
        }
    }

    /**
     * Called when layout is finished
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Layout passes that change nothing, and a preview with no child, skip the reconfiguration
        // below.
        if (!changed || getChildCount() <= 0)
        {
            return;
        }

        // The configuration runs first because previewSize and displayOrientation, which are read
        // below, come from it.
        applyCameraConfiguration();

        View cameraPreview = getChildAt(0);

        int viewWidth = right - left;
        int viewHeight = bottom - top;

        int previewImageWidth;
        int previewImageHeight;

        if (previewSize != null)
        {
            previewImageWidth = previewSize.width;
            previewImageHeight = previewSize.height;

            // At 90 or 270 the sensor image appears turned on screen, so its sides swap.
            if (displayOrientation == 90 || displayOrientation == 270)
            {
                previewImageWidth = previewSize.height;
                previewImageHeight = previewSize.width;
            }
        }
        else
        {
            // Some of the operations below may fail with a divisionByZero, if these vars are 0
            previewImageWidth = viewWidth;
            previewImageHeight = viewHeight;
        }

        int layoutOffsetLeft;
        int layoutOffsetRight;
        int layoutOffsetTop;
        int layoutOffsetBottom;

        // In cover mode the image is scaled to fill the view and overflows it; otherwise it is
        // fitted inside the view. For a 1000x500 view and a 640x480 image, cover gives top -125
        // and bottom 625 (height 750), while fitting gives left 167 and right 833 (width 666).
        // Products are compared instead of ratios so the test stays in integers.
        if (fragment.cover)
        {
            if (viewWidth * previewImageHeight > viewHeight * previewImageWidth)
            {
                layoutOffsetLeft = 0;
                layoutOffsetRight = viewWidth;
                layoutOffsetTop = (-(viewWidth * previewImageHeight) / previewImageWidth + viewHeight) / 2;
                layoutOffsetBottom = ((viewWidth * previewImageHeight) / previewImageWidth + viewHeight) / 2;
            }
            else
            {
                layoutOffsetLeft = (-(viewHeight * previewImageWidth) / previewImageHeight + viewWidth) / 2;
                layoutOffsetRight = ((viewHeight * previewImageWidth) / previewImageHeight + viewWidth) / 2;
                layoutOffsetTop = 0;
                layoutOffsetBottom = viewHeight;
            }
        }
        else
        {
            if (viewWidth * previewImageHeight <= viewHeight * previewImageWidth)
            {
                layoutOffsetLeft = 0;
                layoutOffsetRight = viewWidth;
                layoutOffsetTop = (-(viewWidth * previewImageHeight) / previewImageWidth + viewHeight) / 2;
                layoutOffsetBottom = ((viewWidth * previewImageHeight) / previewImageWidth + viewHeight) / 2;
            }
            else
            {
                layoutOffsetLeft = (-(viewHeight * previewImageWidth) / previewImageHeight + viewWidth) / 2;
                layoutOffsetRight = ((viewHeight * previewImageWidth) / previewImageHeight + viewWidth) / 2;
                layoutOffsetTop = 0;
                layoutOffsetBottom = viewHeight;
            }
        }

        // Only the first child, the surface, is placed. Offsets can lie outside the view, and the
        // view clips that overflow.
        cameraPreview.layout(layoutOffsetLeft, layoutOffsetTop, layoutOffsetRight, layoutOffsetBottom);
    }

    /**
     * Called when size has been determined
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // resolveSize takes an exact spec as given, and otherwise the suggested minimum capped by
        // an at-most spec; reconfiguring and requesting layout afterwards lets onLayout place the
        // surface.
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        applyCameraConfiguration();
        requestLayout();
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector)
    {
        if (camera != null && parameters.isZoomSupported())
        {
            int maxZoom = parameters.getMaxZoom();

            float scaleFactor = detector.getScaleFactor();

            // The zoom change is relative to the zoom at the start of the gesture and
            // scaled by the maximum zoom; zooming out moves twice as fast.
            float growth = scaleFactor > 1.0F ? (scaleFactor - 1.0F) * 1.0F : (1.0F - scaleFactor) * -2.0F;

            if (growth > 0)
            {
                zoom = zoomAtScaleStart + growth * maxZoom;
                zoom = Math.min(zoom, maxZoom);
            }
            else
            {
                zoom = zoomAtScaleStart + growth * maxZoom;
                zoom = Math.max(zoom, 0);
            }

            // setZoom takes whole steps, so a zoom of 15.6 becomes 16.
            parameters.setZoom(Math.round(zoom));
            camera.setParameters(parameters);
        }

        // Returning false leaves the event unconsumed, so the detector keeps measuring the factor
        // from the start of the gesture. That matches adding growth to zoomAtScaleStart.
        return false;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Without zoom support the gesture is declined and onScale is not called for it.
        if (camera != null && parameters.isZoomSupported())
        {
            // Remember where we started

            zoom = parameters.getZoom();
            zoomAtScaleStart = zoom;

            return true;
        }

        return false;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector)
    {

    }
}
