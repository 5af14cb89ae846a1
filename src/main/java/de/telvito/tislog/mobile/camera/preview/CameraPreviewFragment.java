/*
 * Hosts a Camera2 preview on a TextureView and layers on pinch zoom, flash control, still capture
 * and a live document-edge overlay. onCreate gets the CameraManager and may start the scanner,
 * onViewCreated binds the widgets, and onResume starts the "Camera" handler thread and opens the
 * device. openCamera runs configureOutput to pick the camera and its sizes, then
 * configureTransform, then CameraManager.openCamera; createPreviewSession then builds the image
 * readers and the session. A capture goes runPrecaptureSequence, then captureStillPicture, then
 * unlockFocus, with captureState and the timeout messages on cameraHandler linking the steps. All
 * state sits in public fields that the helper callbacks and runnables read and change.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.camera.CameraSettings;
import de.telvito.tislog.mobile.camera.CameraStateCallback;
import de.telvito.tislog.mobile.camera.scanbot.FlashToggleListener;
import de.telvito.tislog.mobile.docscanner.api.view.DocScannerOverlayView;
import de.telvito.tislog.mobile.docscanner.api.view.FrameView;
import de.telvito.tislog.mobile.docscanner.api.view.OverlayUpdateListener;
import de.telvito.tislog.mobile.docscanner.api.view.PointFToPointConverter;
import de.telvito.tislog.mobile.docscanner.api.view.PointProperty;
import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.vehicleCheck.R;
import de.telvito.tislog.mobile.util.SystemHelpers;
import de.telvito.tislog.mobile.util.AppStatics;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fields are public so the listener, callback and runnable objects built with "this" can read and
 * change the camera state directly.
 */
public class CameraPreviewFragment extends Fragment {

    //Capture states
    public static final int STATE_IDLE = 0;
    /**
     * captureState values: any value other than STATE_IDLE means a capture is in flight, and
     * updateLayout then defers its restart.
     */
    private static final int STATE_PRECAPTURE = 2;
    private static final int STATE_TAKING_PICTURE = 4;

    /**
     * Every error path in this class reports through here with the message as the only payload
     * field. The fixed "initialize" label is sent whichever method failed.
     */
    public static void reportError(String message) {
        JSObject data = new JSObject();
        data.put("message", message);
        ReportingDispatcher.enqueueReport(4, "software", "android/CameraPreviewFragment", "initialize", "A camera error occurred", data);
    }

    /**
     * Only writes a warning to logcat under the class tag; nothing is queued for reporting.
     */
    public static void logMessage(String message) {
        Log.w("CameraPreviewFragment", message);
    }

    //Instance state
    public AutoFitFrameLayout cameraLayout;

    /**
     * View references stay null until onViewCreated binds them, so none of the view-touching
     * methods may run earlier.
     */
    public View rootView;
    public TextureView textureView;
    public ImageView triggerView;
    public DocScannerOverlayView overlayView;
    public LinearLayout modeSwitchLayout;
    public Switch modeSwitch;
    public ImageButton flashButton;
    public ProgressBar progressView;

    /**
     * Rebuilt on every onResume and cleared after onPause joins the thread. Camera callbacks,
     * image reader listeners and the timeout messages are all posted to cameraHandler.
     */
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public CameraManager cameraManager;

    /**
     * Set together with characteristics by configureOutput when it finds a camera that matches
     * options.cameraFacing. It stays null when no camera ever matched, and openCamera then gives
     * up.
     */
    public String cameraId;
    public CameraCharacteristics characteristics;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader jpegImageReader;
    public ImageReader yuvImageReader;
    /**
     * previewSize drives the texture buffer, the YUV reader and the overlay mapping; captureSize
     * sets the JPEG reader size.
     */
    public Size previewSize;
    public Size captureSize;
    /**
     * When true, configureOutput takes the layout aspect from the view bounds instead of the
     * preview size.
     */
    public boolean fullSize;

    /**
     * Reused for every preview request. Trigger fields set on it for one-shot captures are put
     * back to IDLE straight after, so the repeating request does not fire them again.
     */
    public CaptureRequest.Builder previewRequestBuilder;
    public CaptureRequest previewRequest;
    public TotalCaptureResult lastCaptureResult;
    /**
     * Pixel values converted from dp in setPreviewBounds and applied to the container in
     * updateLayout.
     */
    public int marginLeft;
    public int marginTop;
    public int viewWidth;
    public int viewHeight;
    public boolean hidden = false;
    /**
     * Read by the capture callbacks to decide the next step; it goes back to STATE_IDLE on every
     * error and early-exit path.
     */
    public int captureState = STATE_IDLE;

    /**
     * Single permit shared by openCamera and closeCamera so that opening and closing do not
     * overlap.
     */
    public final Semaphore cameraLock = new Semaphore(1);

    /**
     * Divides the sensor crop in applyZoom: 1.0 gives the full active array and 2.0 a centred
     * half-width, half-height crop.
     */
    public float zoomFactor = 1.0f;
    public float scaleFactor = 1.0f;
    /**
     * While true, applyExposureAndFlash treats the flash mode as 4 (torch) whatever
     * options.flashMode says.
     */
    public boolean torchOn = false;
    /**
     * Passed to applyAutoFocus for the still capture, where true makes AF_MODE_AUTO win over
     * continuous focus.
     */
    public boolean focusLocked = false;
    /**
     * Set when updateLayout cannot restart yet because there is no session or a capture is
     * running; cleared by openCamera and by a completed updateLayout.
     */
    public boolean restartPending = false;

    public final DocScannerHelper scanSettings = new DocScannerHelper();
    public int displayRotation;
    public OrientationListener orientationListener;

    public CameraSettings options;
    public PluginCall pluginCall;
    public CameraPlugin plugin;

    /**
     * True while the scanner started in onCreate is still loading; onViewCreated then leaves the
     * progress view and the mode switch as inflated.
     */
    public boolean scannerBusy = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_camera_preview, container, false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the camera service is fetched here; the camera itself is not opened until onResume.
        cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);

        // The scanner is set up only for docScannerType 1, and a null options skips it. When
        // loading ends, the LOADING_FINISHED action is run.
        if(options != null && options.useDocScanner && options.docScannerType == 1) {
            scannerBusy = true;
            scanSettings.enabled = true;
            scanSettings.initScanner(getActivity(), new CameraActionRunnable(this, CameraActionRunnable.LOADING_FINISHED));
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        // Each widget is found by resource name through getIdentifier against the app package
        // rather than by a compiled R id.
        cameraLayout = view.findViewById(getResources().getIdentifier("camera_layout", "id", getActivity().getPackageName()));
        textureView = view.findViewById(getResources().getIdentifier("camera_view", "id", getActivity().getPackageName()));
        triggerView = view.findViewById(getResources().getIdentifier("trigger_view", "id", getActivity().getPackageName()));
        overlayView = view.findViewById(getResources().getIdentifier("overlay_view", "id", getActivity().getPackageName()));
        modeSwitchLayout = view.findViewById(getResources().getIdentifier("mode_switch_layout", "id", getActivity().getPackageName()));
        modeSwitch = view.findViewById(getResources().getIdentifier("mode_switch", "id", getActivity().getPackageName()));
        flashButton = view.findViewById(getResources().getIdentifier("flash_button", "id", getActivity().getPackageName()));
        progressView = view.findViewById(getResources().getIdentifier("progress_view", "id", getActivity().getPackageName()));

        // With the scanner off or already loaded, the progress view is hidden at once. The switch
        // shows only if the scanner is both enabled and available, and it is checked when scanner
        // state is 1.
        if (!scanSettings.enabled || !scannerBusy) {
            progressView.setVisibility(View.GONE);
            modeSwitchLayout.setVisibility(scanSettings.enabled && scanSettings.available ? View.VISIBLE : View.GONE);
            modeSwitch.setChecked(scanSettings.state == 1);
        }

        // options must be set before the view is created, since it is read here without a null
        // check. With auto snapping, updateDocumentOverlay fires this callback once a document has
        // held still long enough, and it asks the JavaScript side to take a picture.
        if (options.autoSnapping) {
            overlayView.setCallback(() -> plugin.notifyListeners("takePicture", new JSObject()));
        }

        //Add zoom listener
        ScaleGestureDetector zoomDetector = new ScaleGestureDetector(getActivity(), new ZoomGestureListener(this), cameraHandler);
        // Touches on the preview feed the pinch detector, whose listener changes the zoom state of
        // this fragment.
        textureView.setOnTouchListener(new ZoomTouchListener(zoomDetector));

        //Set switch colors
        ColorStateList switchStateList = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.WHITE});
        // The color list has one entry for the empty state set, which matches every state, so
        // thumb and track are white both checked and unchecked.
        modeSwitch.getThumbDrawable().setTintList(switchStateList);
        modeSwitch.getTrackDrawable().setTintList(switchStateList);
        modeSwitch.setOnCheckedChangeListener(new ModeSwitchListener(this));
        modeSwitchLayout.setOnClickListener(new SwitchToggleListener(this));

        //Add flash listener
        if (options.flashMode == 4) {
            // Flash mode 4 is the torch setting (applyExposureAndFlash maps it to
            // FLASH_MODE_TORCH), so the torch starts on.
            torchOn = true;
        }

        Drawable flashOff = getResources().getDrawable(getResources().getIdentifier("ic_flash_off", "drawable", getActivity().getPackageName()));
        Drawable flashOn = getResources().getDrawable(getResources().getIdentifier("ic_flash_on", "drawable", getActivity().getPackageName()));
        flashButton.setImageDrawable(torchOn ? flashOn : flashOff);
        // The listener gets both icons so it can swap the button image when it toggles the torch.
        flashButton.setOnClickListener(new FlashToggleListener(this, flashOn, flashOff, 1));
        // Applies the margins and size. If no capture session exists yet, as on first creation, it
        // only sets restartPending and returns.
        updateLayout();
    }

    @Override
    public final void onResume() {
        super.onResume();

        //Start background thread and open camera
        cameraThread = new HandlerThread("Camera");
        // A fresh thread is needed on each resume because onPause quits and drops the previous
        // one.
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        textureView.setSurfaceTextureListener(new SurfaceListener(this));
        // If the texture already exists, the camera opens now. Otherwise nothing is opened here,
        // and the texture listener set just above gets the later availability event.
        if(textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        }
        // Created once and reused across resumes; it is only enabled when the device can report
        // orientation.
        if (orientationListener == null) {
            orientationListener = new OrientationListener(this, getActivity());
        }
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    public final void onPause() {
        // The camera is closed before the thread stops, so the session, device and readers are
        // released while their handler thread is still alive. quitSafely then delivers only
        // messages already due, so pending capture timeouts are dropped.
        orientationListener.disable();
        closeCamera();

        //Stop background thread
        cameraThread.quitSafely();
        try {
            // If the join is interrupted, the thread and handler fields keep their old values.
            cameraThread.join();
            cameraThread = null;
            cameraHandler = null;
        } catch (InterruptedException ignored) { }

        super.onPause();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        // Clears the drawn overlay whenever the fragment is shown or hidden, so stale document
        // corners never reappear.
        this.hidden = hidden;
        overlayView.reset();
    }

    public final void openCamera(int width, int height) {
        // Called by onResume and by updateLayout's full restart, so any pending restart is settled
        // here.
        restartPending = false;
        // Picks the camera, preview size and capture size first, because configureTransform and
        // the session setup need previewSize and characteristics.
        configureOutput();
        if(cameraId != null) {
            configureTransform(width, height);
            try {
                // Waits up to 2.5 s for the permit, which is released in the finally right after
                // openCamera returns. It therefore covers the request call, not the asynchronous
                // open that follows.
                if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                try {
                    // With a null handler, CameraStateCallback runs on the calling thread's
                    // looper, normally the main thread.
                    cameraManager.openCamera(cameraId, new CameraStateCallback(this), null);
                } finally {
                    cameraLock.release();
                }
            } catch (Exception e) {
                // A lock timeout, an access error or a bad camera id is logged and reported but
                // not rethrown, so the camera stays closed.
                Log.e("CameraPreviewFragment", "openCamera(): Error", e);
                reportError("openCamera(): Error: " + CameraPlugin.stackTraceToString(e));
            }
        } else {
            Log.w("CameraPreviewFragment", "openCamera(): No camera found");
        }
    }

    public final void configureTransform(int viewWidth, int viewHeight) {
        FragmentActivity activity = getActivity();
        // Does nothing until a preview size has been chosen and the fragment is attached.
        if(textureView == null || previewSize == null || activity == null) {
            return;
        }

        // Get current rotation and image rotation
        int imageRotation = computeImageRotation(characteristics);
        // Also cached in displayRotation so later code can tell when the display has turned.
        int rotation = getDisplayRotation();
        displayRotation = rotation;

        // Calculate new view transform
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getWidth(), previewSize.getHeight());
        // The buffer rect takes on display orientation when display and image rotation differ by
        // 90 degrees. Example: display 90, image 0 gives (90 - 0 + 360) % 180 = 90, so width and
        // height are swapped.
        if ((rotation - imageRotation + 360) % 180 == 90) {
            bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        }

        // The larger ratio is used so the buffer covers the whole view (centre crop) with no
        // letterbox. Example: view 1080x1920 and preview 1920x1080 give max(1920/1080, 1080/1920)
        // = 1.78, and with image rotation 90 the swapped form gives max(1920/1920, 1080/1080) = 1.
        float scale = Math.max(
            (float) viewHeight / previewSize.getHeight(),
            (float) viewWidth / previewSize.getWidth()
        );
        if (imageRotation % 180 == 90) {
            scale = Math.max(
                (float) viewHeight / previewSize.getWidth(),
                (float) viewWidth / previewSize.getHeight()
            );
        }

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // Centres the buffer rect on the view, so both the rect mapping and the scale below pivot
        // on the view centre.
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        // FILL maps the view rect onto the centred buffer rect and undoes the stretch the
        // TextureView applies. postScale then enlarges the result so the image covers the view.
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        matrix.postScale(scale, scale, centerX, centerY);

        //Rotate preview by an additional 180 degrees for legacy back cameras with sensor orientation 270
        Integer hardwareLevel = null;
        Integer lensFacing = null;
        Integer sensorOrientation = null;
        if (characteristics != null) {
            hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        // Missing characteristics leave all three values null, so this check is false and only the
        // plain counter-rotation applies.
        boolean legacyBackCamera270 =
            Objects.equals(hardwareLevel, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
            && Objects.equals(lensFacing, CameraCharacteristics.LENS_FACING_BACK)
            && Objects.equals(sensorOrientation, 270);
        // Example: display rotation 90 on such a camera rotates by -90 + 180 = 90 degrees instead
        // of -90.
        if (legacyBackCamera270) {
            matrix.postRotate(-rotation + 180, centerX, centerY);
        } else {
            // Counter-rotates by the display rotation so the image stays upright when the device
            // is turned.
            matrix.postRotate(-rotation, centerX, centerY);
        }

        // Set new transform to view
        textureView.setTransform(matrix);
    }

    public final void captureStillPicture() {
        //Remove old messages
        cameraHandler.removeMessages(0);
        // Removes any pending precapture timeout (what 1, posted by runPrecaptureSequence) and any
        // what 0 message, so none can fire during the still capture.
        cameraHandler.removeMessages(1);

        try {
            //If camera is not open -> reset state to idle
            if (cameraDevice == null) {
                // Each failure path rejects the pending plugin call once and nulls it, so no later
                // path rejects it again. It also runs a numbered action on the UI thread and
                // returns the state to idle.
                Log.w("CameraPreviewFragment", "captureStillPicture(): Camera not started");
                if (pluginCall != null) {
                    pluginCall.reject("captureStillPicture(): Camera not started", null, null);
                    pluginCall = null;
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new CameraActionRunnable(this, 10));
                }
                captureState = STATE_IDLE;
                return;
            }
            // A device that is open but has no session yet is handled the same way, with its own
            // action code.
            if (captureSession == null) {
                Log.w("CameraPreviewFragment", "captureStillPicture(): Session not started");
                if (pluginCall != null) {
                    pluginCall.reject("captureStillPicture(): Session not started", null, null);
                    pluginCall = null;
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new CameraActionRunnable(this, 11));
                }
                captureState = STATE_IDLE;
                return;
            }

            //Set timer
            Message timer = Message.obtain(cameraHandler, new CameraActionRunnable(this, CameraActionRunnable.CAPTURE_TIMEOUT));
            // Two watchdogs: a 5 s CAPTURE_TIMEOUT as what 2 and a 10 s IMAGE_TIMEOUT as what 3.
            // unlockFocus removes only what 2, so the 10 s timer stays unless something else
            // removes it.
            timer.what = 2;
            cameraHandler.sendMessageDelayed(timer, 5000);
            Message hardTimer = Message.obtain(cameraHandler, new CameraActionRunnable(this, CameraActionRunnable.IMAGE_TIMEOUT));
            hardTimer.what = 3;
            cameraHandler.sendMessageDelayed(hardTimer, 10000);

            //Update state
            captureState = STATE_TAKING_PICTURE;

            //Create capture request
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // captureState is already STATE_TAKING_PICTURE so the callbacks see it. Only the JPEG
            // reader is targeted, and after stopRepeating below no preview frames arrive until
            // unlockFocus sets the repeating request again.
            builder.addTarget(jpegImageReader.getSurface());

            // Full auto control with scene modes off, so the AE and AF fields set below take
            // effect.
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
            // Zero-shutter-lag is requested only on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            }

            // The same helpers as the preview keep flash, focus and crop matching what the user
            // saw; the locked focus flag selects AF_MODE_AUTO where it is available.
            applyExposureAndFlash(builder);
            applyAutoFocus(builder, focusLocked);
            applyZoom(builder);

            // Stop preview
            captureSession.stopRepeating();

            // Submit capture request
            captureSession.capture(builder.build(), new CaptureResultCallback(this, 0), cameraHandler);

        } catch (Exception e) {
            // Any failure after the timers were posted also leaves those timers queued; here the
            // call is rejected and the state returns to idle.
            Log.e("CameraPreviewFragment", "captureStillPicture(): Error", e);
            if (pluginCall != null) {
                pluginCall.reject("captureStillPicture(): Error: " + CameraPlugin.stackTraceToString(e), null, null);
                pluginCall = null;
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new CameraActionRunnable(this, 14));
            }
            captureState = STATE_IDLE;
        }
    }

    /**
     * Restores the live preview after a capture. It removes only the 5 s capture timeout (what 2).
     */
    public final void unlockFocus() {
        cameraHandler.removeMessages(2);

        try {
            //Stop if no active session
            if (captureSession == null) {
                // Without a session there is nothing to restart; only the state is reset.
                captureState = STATE_IDLE;
                return;
            }

            // Cancel auto focus
            previewRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW);
            // A single request carries the AF and AE cancel triggers; the builder is then set back
            // to IDLE triggers before it becomes the repeating request.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);

            // Submit capture request
            captureSession.capture(previewRequestBuilder.build(), new CaptureResultCallback(this), cameraHandler);

            // Reset preview request to regular mode
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // Without these resets, every repeating frame would cancel focus and metering again.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,  CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

            // Unlock exposure
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);

            //Set Flash and Focus
            applyExposureAndFlash(previewRequestBuilder);
            // false makes continuous-picture focus win over AF_MODE_AUTO, so the preview refocuses
            // on its own again.
            applyAutoFocus(previewRequestBuilder, false);
            applyZoom(previewRequestBuilder);

            // Set before the repeating request is submitted, so a deferred updateLayout can run as
            // soon as the preview is back.
            captureState = STATE_IDLE;

            //Configure new preview request
            previewRequest = previewRequestBuilder.build();

            //Submit preview request
            captureSession.setRepeatingRequest(previewRequest, new CaptureResultCallback(this), cameraHandler);
        } catch (Exception e) {
            // Errors are reported rather than passed to the plugin call, because the capture
            // outcome is handled elsewhere.
            Log.e("CameraPreviewFragment", "unlockFocus(): Error", e);
            reportError("unlockFocus(): Error: " + CameraPlugin.stackTraceToString(e));
            captureState = STATE_IDLE;
        }
    }

    /**
     * Order matters: session first, then device, then the readers whose surfaces the session used.
     * Each field is nulled so a later open starts clean.
     */
    public final void closeCamera() {
        try {
            //Wait up to 5 seconds for the lock, close anyway on timeout
            cameraLock.tryAcquire(5000, TimeUnit.MILLISECONDS);

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (jpegImageReader != null) {
                jpegImageReader.close();
                jpegImageReader = null;
            }
            if (yuvImageReader != null) {
                yuvImageReader.close();
                yuvImageReader = null;
            }
        } catch (Exception e) {
            Log.e("CameraPreviewFragment", "closeCamera(): Error", e);
            reportError("closeCamera(): Error: " + CameraPlugin.stackTraceToString(e));
        } finally {
            // Releases in every case, including after the 5 s wait timed out.
            cameraLock.release();
        }
    }

    public final void runPrecaptureSequence() {
        // Removes any stale what 0 message before a new precapture starts.
        cameraHandler.removeMessages(0);
        try {
            //Check if session is open
            if (captureSession == null) {
                // Without a session the pending call is rejected and nulled and the state reset,
                // the same pattern as in captureStillPicture.
                Log.w("CameraPreviewFragment", "runPreCaptureSequence(): Session not started");
                if (pluginCall != null) {
                    pluginCall.reject("runPreCaptureSequence(): Session not started", null, null);
                    pluginCall = null;
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new CameraActionRunnable(this, 7));
                }
                captureState = STATE_IDLE;
                return;
            }

            //Skip pre-capture sequence if auto exposure is not available
            if (!applyExposureAndFlash(previewRequestBuilder)) {
                // A false return means no usable auto-exposure mode, so metering is skipped and
                // the still is taken at once. The call has already written AE and flash fields
                // into previewRequestBuilder.
                captureStillPicture();
                return;
            }

            //Start timeout timer
            Message timer = Message.obtain(cameraHandler, new CameraActionRunnable(this, CameraActionRunnable.PRECAPTURE_TIMEOUT));
            // 5 s precapture watchdog as what 1; captureStillPicture removes it when the sequence
            // goes on to the actual capture.
            timer.what = 1;
            cameraHandler.sendMessageDelayed(timer, 5000);

            // START is sent in one request, and the state is set before submitting so the result
            // callback sees STATE_PRECAPTURE.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = STATE_PRECAPTURE;
            captureSession.capture(previewRequestBuilder.build(), new CaptureResultCallback(this), cameraHandler);
            // Back to IDLE at once so later requests from this builder do not restart the metering
            // sequence.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (Exception e) {
            Log.e("CameraPreviewFragment", "runPreCaptureSequence(): Error", e);
            if (pluginCall != null) {
                pluginCall.reject("runPreCaptureSequence(): Error: " + CameraPlugin.stackTraceToString(e), null, null);
                pluginCall = null;
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new CameraActionRunnable(this, 9));
            }
            captureState = STATE_IDLE;
        }
    }
    
    /**
     * Chooses between continuous-picture and single auto focus. Example: with modes [AUTO,
     * CONTINUOUS_PICTURE] and lock false, AUTO is taken first and then replaced by
     * CONTINUOUS_PICTURE; with lock true AUTO is kept. When only one of the two exists, it is used
     * whatever lock says.
     */
    public final boolean applyAutoFocus(CaptureRequest.Builder builder, boolean lock) {
        // characteristics must already be set by configureOutput; a null value here throws.
        int[] focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        // Check available auto focus modes (continuous picture, or auto when locked)
        int bestMode = CameraMetadata.CONTROL_AF_MODE_OFF;
        if (focusModes != null) {
            for (int focusMode : focusModes) {
                if (focusMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    if (bestMode == CameraMetadata.CONTROL_AF_MODE_OFF ||
                        (!lock && bestMode == CameraMetadata.CONTROL_AF_MODE_AUTO)
                    ) {
                        bestMode = focusMode;
                    }
                } else if (focusMode == CameraMetadata.CONTROL_AF_MODE_AUTO) {
                    if (bestMode == CameraMetadata.CONTROL_AF_MODE_OFF ||
                        (lock && bestMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    ) {
                        bestMode = focusMode;
                    }
                }
            }
        }

        //Check if auto focus is available
        boolean autoFocusAvailable = bestMode != CameraMetadata.CONTROL_AF_MODE_OFF;
        // If neither mode is listed, the builder is left as it is and false is returned.
        if (!autoFocusAvailable) {
            return false;
        }

        // Set auto focus mode
        builder.set(CaptureRequest.CONTROL_AF_MODE, bestMode);
        return true;
    }

    /**
     * Sets AE mode, antibanding, FPS range and flash on the builder and returns whether any AE
     * mode was usable. runPrecaptureSequence uses that result to decide whether to meter first.
     */
    public final boolean applyExposureAndFlash(CaptureRequest.Builder builder) {
        //Get current flash settings
        int flashMode = options.flashMode;
        // Flash codes: 1 selects auto flash, 2 always flash, 3 off and 4 torch. The torch flag
        // forces 4, and a configured 4 with the torch switched off falls back to 3.
        if (torchOn) {
            flashMode = 4;
        } else if (flashMode == 4) {
            flashMode = 3;
        }

        int[] exposureModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        int[] antibandingModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Boolean flashInfoAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // A missing flash-info entry counts as no flash unit, which forces FLASH_MODE_OFF below.
        if (flashInfoAvailable == null) {
            flashInfoAvailable = false;
        }

        // Check available exposure modes, preferring the flash mode matching the setting
        int bestExposure = CameraMetadata.CONTROL_AE_MODE_OFF;
        // The first AUTO_FLASH (code 1) or ALWAYS_FLASH (code 2) mode that matches ends the search
        // even when ON came before it. Otherwise plain CONTROL_AE_MODE_ON is kept, and with
        // neither the result stays OFF.
        if (exposureModes != null) {
            for (int exposureMode : exposureModes) {
                if ((exposureMode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH
                         && flashInfoAvailable && flashMode == 1)
                ||
                    (exposureMode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                         && flashInfoAvailable && flashMode == 2)
                ) {
                    bestExposure = exposureMode;
                    break;
                }
                if (exposureMode == CameraMetadata.CONTROL_AE_MODE_ON) {
                    bestExposure = exposureMode;
                }
            }
        }

        // Use automatic antibanding if available
        int bestAntiBanding = CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF;
        // Only the automatic antibanding mode is used; otherwise the template default stays.
        if (antibandingModes != null) {
            for (int antibandingMode : antibandingModes) {
                if (antibandingMode == CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO) {
                    bestAntiBanding = antibandingMode;
                    break;
                }
            }
        }

        // Set auto exposure settings
        if (bestExposure != CameraMetadata.CONTROL_AE_MODE_OFF) {
            // AE fields are written only when a usable AE mode was found.
            builder.set(CaptureRequest.CONTROL_AE_MODE, bestExposure);
            if (bestAntiBanding != CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF) {
                builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, bestAntiBanding);
            }
            // Picks the range with the highest maximum up to 30, and among equal maxima the
            // widest. Example: [15,30], [7,30], [30,30], [24,60] gives [7,30]: the fixed range and
            // the one above 30 are skipped, and width 23 beats 15. If nothing qualifies, null is
            // passed to set.
            if (fpsRanges != null) {
                Range<Integer> bestFpsRange = null;
                for (Range<Integer> fpsRange : fpsRanges) {
                    int fpsMin = fpsRange.getLower();
                    int fpsMax = fpsRange.getUpper();
                    // Ranges reported scaled by 1000 are brought back to frames per second, e.g.
                    // [15000, 30000] becomes [15, 30].
                    if (fpsMax > 1000) {
                        fpsMin /= 1000;
                        fpsMax /= 1000;
                    }
                    boolean ignore = false;
                    // Fixed ranges, negative minimums and maximums above 30 are never chosen.
                    ignore |= fpsMin == fpsMax || fpsMin < 0 || fpsMax > 30;
                    // A candidate is dropped if its maximum is lower than the current best, or
                    // equal to it but narrower.
                    ignore |= bestFpsRange != null && (fpsMax < bestFpsRange.getUpper() ||
                        (fpsMax == bestFpsRange.getUpper() && fpsMax - fpsMin < bestFpsRange.getUpper() - bestFpsRange.getLower())
                    );
                    if (!ignore) {
                        bestFpsRange = Range.create(fpsMin, fpsMax);
                    }
                }
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestFpsRange);
            }
        }

        // Set flash settings
        if (!(bestExposure == CameraMetadata.CONTROL_AE_MODE_ON || bestExposure == CameraMetadata.CONTROL_AE_MODE_OFF) || !flashInfoAvailable) {
            // With an auto or always flash AE mode the AE routine drives the flash, so FLASH_MODE
            // is held OFF; the same holds when the device has no flash. Only plain AE ON or no AE
            // reaches the per-code mapping.
            builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        } else {
            // Codes 1 and 2 both give a single flash here, because in this branch no flash AE mode
            // was chosen. Code 4 gives the continuous torch.
            if (flashMode == 3) {
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            } else if (flashMode == 1) {
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
            } else if (flashMode == 4) {
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            } else if (flashMode == 2) {
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
            } else {
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            }
        }

        //Return true in case auto exposure is available
        return bestExposure != CameraMetadata.CONTROL_AE_MODE_OFF;
    }

    /**
     * Chooses the first camera whose facing matches options.cameraFacing (2 for back, 1 for front,
     * any other value any facing with a known lens). It then sets its preview and capture sizes
     * and the layout aspect; every later camera is ignored.
     */
    public final void configureOutput() {
        FragmentActivity activity = getActivity();
        // Without an attached activity, a null display is passed to the preview-size chooser.
        Display display = activity != null ? activity.getWindowManager().getDefaultDisplay() : null;

        try {
            for (String availableCameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics availableCharacteristics = cameraManager.getCameraCharacteristics(availableCameraId);

                // Check if correct camera
                Integer cameraFacing = availableCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras that do not report a lens facing are always skipped.
                if (cameraFacing == null
                    || (cameraFacing != CameraCharacteristics.LENS_FACING_BACK && options.cameraFacing == 2)
                    || (cameraFacing != CameraCharacteristics.LENS_FACING_FRONT && options.cameraFacing == 1)
                ) {
                    continue;
                }

                //Get image rotation
                int cameraWidth = viewWidth;
                // When the sensor is turned 90 or 270 degrees against the display, the view size
                // is swapped so the preview size is searched in sensor orientation. Example: a
                // 1080x1920 view becomes 1920x1080.
                int cameraHeight = viewHeight;
                int imageRotation = computeImageRotation(availableCharacteristics);
                if (imageRotation % 180 == 90) {
                    cameraWidth = viewHeight;
                    cameraHeight = viewWidth;
                }

                //Find best fit preview size
                previewSize = AppStatics.choosePreviewSize(availableCharacteristics, display, cameraWidth, cameraHeight);

                //Set best possible image size
                StreamConfigurationMap map = availableCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The stream configuration map is used without a null check.
                Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                Rect activeRegion = SystemHelpers.activeRegionFor(availableCharacteristics, previewSize);

                // Chooses the JPEG size whose active region overlaps the preview's most, so the
                // still shows the framing of the preview. Ties go to the larger pixel count, and
                // with >= a later equal size wins. MIN_VALUE starts make sure the first size is
                // taken even with zero overlap.
                long bestAreaSize = Long.MIN_VALUE;
                long bestSize = Long.MIN_VALUE;
                Size bestImageSize = null;
                for(Size size : sizes) {
                    Rect intersection = SystemHelpers.activeRegionFor(availableCharacteristics, size);
                    long imageSize = size.getWidth() * size.getHeight();

                    //Area shared with the preview region
                    long areaSize = 0;
                    // Rect.intersect shrinks intersection in place and returns false when there is
                    // no overlap, which leaves the area at 0.
                    if (intersection.intersect(activeRegion)) {
                        areaSize = intersection.width()
                            * intersection.height();
                    }

                    //Compare area
                    if (areaSize > bestAreaSize ||
                        (areaSize == bestAreaSize && imageSize >= bestSize)
                    ) {
                        bestAreaSize = areaSize;
                        bestSize = imageSize;
                        bestImageSize = size;
                    }
                }
                captureSize = bestImageSize;

                //Set transform size
                Size transformSize = previewSize;
                // Full-size mode takes the aspect from the sensor-oriented view size instead of
                // the chosen preview size.
                if (fullSize) {
                    transformSize = new Size(cameraWidth, cameraHeight);
                }
                // Swaps back into display orientation for the layout. Example: a 1920x1080 preview
                // with image rotation 90 gives an aspect of 1080x1920.
                if (imageRotation % 180 == 90) {
                    transformSize = new Size(transformSize.getHeight(), transformSize.getWidth());
                }
                int transformWidth = transformSize.getWidth();
                int transformHeight = transformSize.getHeight();
                // A negative size ends this camera's setup through the catch below.
                if (transformWidth < 0 || transformHeight < 0) {
                    throw new IllegalArgumentException("Size cannot be negative.");
                }
                // The layout keeps this aspect and is asked to measure again with it.
                cameraLayout.aspectWidth = transformWidth;
                cameraLayout.aspectHeight = transformHeight;
                cameraLayout.requestLayout();

                // Id and characteristics are written only once sizing succeeded. previewSize and
                // captureSize were already written above, so an earlier exception leaves them
                // updated while these keep their old values.
                cameraId = availableCameraId;
                characteristics = availableCharacteristics;
                return;
            }
        } catch (Exception e) {
            Log.e("CameraPreviewFragment", "configureOutput(): Error", e);
            reportError("configureOutput(): Error: " + CameraPlugin.stackTraceToString(e));
        }
    }

    /**
     * Builds the readers, preview request and capture session on the open device. It needs
     * cameraDevice, previewSize and captureSize.
     */
    public final void createPreviewSession() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // If the texture is not ready yet, nothing happens here.
        if(texture == null) {
            Log.w("CameraPreviewFragment", "createPreviewSession(): Texture not ready");
            return;
        }
        // The buffer is sized to previewSize so the frames match what configureTransform and
        // updateDocumentOverlay assume.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(texture);
        ImageReader oldYuv = null;
        ImageReader oldJpeg = null;
        try {
            // Readers are kept when their size still fits. A replaced one is handed to the session
            // callback and closed here only if setup fails.
            if (yuvImageReader == null || yuvImageReader.getWidth() != previewSize.getWidth() || yuvImageReader.getHeight() != previewSize.getHeight()) {
                // The YUV reader holds at most 3 frames, for scanner analysis.
                oldYuv = yuvImageReader;
                yuvImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 3);
                yuvImageReader.setOnImageAvailableListener(new ImageSaver(this, null), cameraHandler);
            }
            if (jpegImageReader == null || jpegImageReader.getWidth() != captureSize.getWidth() || jpegImageReader.getHeight() != captureSize.getHeight()) {
                oldJpeg = jpegImageReader;
                // The JPEG reader holds at most 2 frames, at the chosen capture size.
                jpegImageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);
                jpegImageReader.setOnImageAvailableListener(new ImageSaver(this), cameraHandler);
            }

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // The YUV surface receives preview frames only while the scanner is enabled, although
            // it is always part of the session below.
            if(scanSettings.enabled) {
                previewRequestBuilder.addTarget(yuvImageReader.getSurface());
            }

            //Notify error when session configuration is not called
            AtomicBoolean sessionConfigured = new AtomicBoolean(false);
            // A 2 s watchdog on the camera thread. If the session callback has not set the shared
            // flag by then, a timeout is reported, but nothing is retried.
            cameraHandler.postDelayed(() -> {
                if (!sessionConfigured.get()) {
                    reportError("createPreviewSession(): Error: Session configuration timed out");
                }
            }, 2000);

            // All three surfaces are configured together so the still capture and scanner frames
            // can be sent to the same session without rebuilding it.
            cameraDevice.createCaptureSession(
                Arrays.asList(surface, yuvImageReader.getSurface(), jpegImageReader.getSurface()),
                new CaptureSessionCallback(this, sessionConfigured, oldYuv, oldJpeg),
                cameraHandler
            );
        } catch (Exception e) {
            Log.e("CameraPreviewFragment", "createPreviewSession(): Error", e);
            reportError("createPreviewSession(): Error: " + CameraPlugin.stackTraceToString(e));
            // On failure, the readers that were replaced are closed here because no session
            // callback will receive them.
            if (oldYuv != null) {
                oldYuv.close();
            }
            if (oldJpeg != null) {
                oldJpeg.close();
            }
        }
    }

    /**
     * Converts the display's Surface rotation constant to degrees; with no activity it returns 0.
     */
    public final int getDisplayRotation() {
        //Get display rotation
        FragmentActivity activity = getActivity();
        int displayRotation = activity != null ? activity.getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;

        //Compute rotation degrees
        int displayRotationDegrees = 0;
        switch(displayRotation) {
            case Surface.ROTATION_0:
                displayRotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                displayRotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayRotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayRotationDegrees = 270;
                break;
        }

        return displayRotationDegrees;
    }

    /**
     * Centres a crop of size 1/zoomFactor on the active array. Example: a 4000x3000 array at zoom
     * 2 gives a 2000x1500 crop and the rect (1000, 750, 3000, 2250). The maximum zoom is only
     * checked for presence, not used to clamp zoomFactor.
     */
    public final void applyZoom(CaptureRequest.Builder builder) {
        //Get sensor info
        Rect sensorInfo = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorInfo == null) {
            return;
        }

        //Make sure zoom is supported
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom == null) {
            return;
        }

        //Compute new crop region
        float actualZoom = 1.0f / zoomFactor;
        int cropW = Math.round(sensorInfo.width() * actualZoom);
        int cropH = Math.round(sensorInfo.height() * actualZoom);
        int cropX = sensorInfo.width() - cropW;
        int cropY = sensorInfo.height() - cropH;
        Rect cropRegion = new Rect(cropX / 2, cropY / 2, sensorInfo.width() - cropX / 2, sensorInfo.height() - cropY / 2);

        //Set crop region
        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
    }

    /**
     * Works out how far the sensor image must turn to appear upright. Example: a back sensor at 90
     * with the display at 90 gives (90 - 90 + 360) % 360 = 0. A front sensor at 270 with the
     * display at 90 gives (270 + 90 + 360) % 360 = 0.
     */
    public final int computeImageRotation(CameraCharacteristics characteristics) {
        // Reads the live display rotation, not the cached displayRotation field.
        int displayRotation = getDisplayRotation();

        //Get camera rotation
        Integer lensFacing = null;
        Integer sensorOrientation = null;
        if(characteristics != null) {
            lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        if (lensFacing == null) {
            lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        }
        if (sensorOrientation == null) {
            sensorOrientation = 0;
        }

        //Compute image rotation
        int imageRotation = (sensorOrientation - displayRotation + 360) % 360;
        // Front cameras add the display rotation instead of subtracting it. A missing facing
        // counts as back, and a missing orientation as 0.
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            imageRotation = (sensorOrientation + displayRotation + 360) % 360;
        }
        return imageRotation;
    }

    /**
     * Applies the bounds set by setPreviewBounds, then rebuilds the preview at the new size.
     */
    public final void updateLayout() {
        //Update margins
        FrameLayout container = rootView.findViewById(getResources().getIdentifier("camera_container", "id", getActivity().getPackageName()));
        // The container gets the pixel size and top-left margins from setPreviewBounds.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        layoutParams.setMargins(marginLeft, marginTop, 0, 0);
        container.setLayoutParams(layoutParams);

        //Restart session or camera
        if (captureSession == null || captureState != STATE_IDLE) {
            // The restart cannot run without a session or during a capture, so it is only marked
            // pending here.
            restartPending = true;
            return;
        }
        restartPending = false;
        boolean recreateCamera = false;
        // LEGACY or unknown hardware level triggers a full close and reopen; other levels keep the
        // device and build a new session.
        if (cameraDevice != null && characteristics != null) {
            Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            recreateCamera = hardwareLevel == null || hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        }

        if (recreateCamera) {
            closeCamera();
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            // The camera and sizes are chosen again for the new view bounds, then the transform
            // and session follow on the open device.
            configureOutput();
            configureTransform(textureView.getWidth(), textureView.getHeight());
            createPreviewSession();
        }
    }

    /**
     * Converts dp arguments to pixels with the display metrics; the cast truncates, e.g. 100 dp at
     * density 2.75 gives 275 px. The layout update runs on the UI thread only if the view exists;
     * otherwise onViewCreated's updateLayout applies these values.
     */
    public final void setPreviewBounds(DisplayMetrics metrics, int marginLeft, int marginTop, int width, int height, boolean scaleWhenFit) {
        //Compute size and margins
        this.marginLeft =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginLeft, metrics);
        this.marginTop =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTop, metrics);
        viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
        fullSize = scaleWhenFit;

        //Update layout
        FragmentActivity activity = getActivity();
        if (rootView != null && activity != null) {
            activity.runOnUiThread(new CameraActionRunnable(this, CameraActionRunnable.UPDATE_LAYOUT));
        }
    }

    /**
     * Maps detected corners from preview-buffer coordinates into view coordinates and updates the
     * hint text. It starts auto capture once a good document holds still and animates the frame
     * between detections.
     */
    public final void updateDocumentOverlay(Point[] corners) {
        Matrix matrix = new Matrix();

        // Get image rotation
        int imageRotation = computeImageRotation(characteristics);

        //Create view transform
        if (imageRotation == 90 || imageRotation == 270) {
            // Turns the buffer about its centre and moves it into a box with the sides swapped.
            // Example: a 1920x1080 preview at 90 degrees sends (0,0) to (-960,-540), then
            // (540,-960), then (1080,0), inside the 1080x1920 box.
            matrix.postTranslate(-previewSize.getWidth() / 2f, -previewSize.getHeight() / 2f);
            matrix.postRotate(imageRotation);
            matrix.postTranslate(previewSize.getHeight() / 2f, previewSize.getWidth() / 2f);

            // The sides are swapped because after the rotation the buffer height runs along the
            // view width.
            float scaleX = (float) textureView.getWidth() / previewSize.getHeight();
            float scaleY = (float) textureView.getHeight() / previewSize.getWidth();
            matrix.postScale(scaleX, scaleY);
        } else {
            // At 0 degrees no rotation is applied; at 180 the buffer turns about its own centre
            // and keeps its size.
            if (imageRotation != 0) {
                matrix.postTranslate(-previewSize.getWidth() / 2f, -previewSize.getHeight() / 2f);
                matrix.postRotate(imageRotation);
                matrix.postTranslate(previewSize.getWidth() / 2f, previewSize.getHeight() / 2f);
            }
            
            float scaleX = (float) textureView.getWidth() / previewSize.getWidth();
            float scaleY = (float) textureView.getHeight() / previewSize.getHeight();
            matrix.postScale(scaleX, scaleY);
        }
        
        // Adds the offset that centres the texture view inside its parent, which must be a
        // FrameLayout.
        FrameLayout parent = (FrameLayout) textureView.getParent();
        float offsetX = (parent.getWidth() - textureView.getWidth()) / 2f;
        float offsetY = (parent.getHeight() - textureView.getHeight()) / 2f;
        matrix.postTranslate(offsetX, offsetY);

        // Update overlay view
        overlayView.setTransform(matrix);
        // The size checks below read overlay.size, so the preview size is stored before any of
        // them run.
        overlayView.setSize(previewSize);
        // In scanner state 2, detection is ignored and a fixed crop box is drawn: its four corners
        // are clockwise from top-left and mapped through the overlay's transform.
        if (scanSettings.state == 2) {
            // Show full screen box
            overlayView.reset();
            Rect rect = DocScannerHelper.getCropRect(previewSize);
            Point[] boxCorners = {new Point(rect.left, rect.top), new Point(rect.right, rect.top),
                    new Point(rect.right, rect.bottom), new Point(rect.left, rect.bottom)};
            float[] coordinates = new float[8];
            for (int index = 0; index < 4; index++) {
                coordinates[index * 2] = boxCorners[index].x;
                coordinates[index * 2 + 1] = boxCorners[index].y;
            }
            overlayView.transform.mapPoints(coordinates);
            Point[] mappedBox = new Point[4];
            for (int index = 0; index < 4; index++) {
                mappedBox[index] = new Point((int) coordinates[index * 2], (int) coordinates[index * 2 + 1]);
            }
            overlayView.frameView.setCorners(mappedBox);
            return;
        }

        // Update found document edges
        DocScannerOverlayView overlay = overlayView;
        // Hint messages go to the overlay's message view.
        TextView hintView = overlay.messageView;

        // Keep the last corners for a short time when the document is lost
        if (corners == null && overlay.corners != null) {
            // Grace period: the first empty frame records lostTime, and the old corners are kept
            // until more than 250 ms have passed. Then corners, stability and hint are cleared.
            if (overlay.lostTime > 0L) {
                if (System.currentTimeMillis() - overlay.lostTime > 250L) {
                    overlay.corners = null;
                    overlay.lastCorners = null;
                    overlay.lostTime = 0L;
                    hintView.setVisibility(View.GONE);
                }
            } else {
                overlay.lostTime = System.currentTimeMillis();
            }
        } else if (corners != null) {
            // A fresh detection replaces the shown corners and ends any grace period.
            overlay.corners = corners;
            overlay.lostTime = 0L;
        }

        // Corners are expected as top-left, top-right, bottom-right and bottom-left, judging by
        // which pairs form the top, bottom, left and right edges.
        Point[] current = overlay.corners;
        if (current != null) {
            double top = Math.sqrt(Math.pow(current[0].y - current[1].y, 2.0) + Math.pow(current[0].x - current[1].x, 2.0));
            double bottom = Math.sqrt(Math.pow(current[3].y - current[2].y, 2.0) + Math.pow(current[3].x - current[2].x, 2.0));
            double left = Math.sqrt(Math.pow(current[0].y - current[3].y, 2.0) + Math.pow(current[0].x - current[3].x, 2.0));
            double right = Math.sqrt(Math.pow(current[1].y - current[2].y, 2.0) + Math.pow(current[1].x - current[2].x, 2.0));
            int width = overlay.size.getWidth();
            int height = overlay.size.getHeight();
            // Too small only when both axes are short. Example: in a 1920x1080 frame, a top of
            // 1200 (under 1344) and a left of 700 (under 756) show "nearer"; reaching 70 percent
            // on either axis passes.
            if (Math.max(top, bottom) < width * 0.7F && Math.max(left, right) < height * 0.7F) {
                // Document too small
                overlay.lastCorners = null;
                hintView.setText(R.string.nearer);
                hintView.setVisibility(View.VISIBLE);
            } else if (Math.abs(top - bottom) > Math.max(top, bottom) * 0.3F
                    || Math.abs(left - right) > Math.max(left, right) * 0.3F) {
                // Opposite edges differ too much in length
                overlay.lastCorners = null;
                hintView.setText(R.string.perspective);
                hintView.setVisibility(View.VISIBLE);
            } else if (corners != null) {
                if (overlay.lastCorners != null) {
                    // Check whether the document moved since it became stable
                    double tolerance = Math.sqrt(Math.pow(overlay.size.getHeight(), 2.0)
                            + Math.pow(overlay.size.getWidth(), 2.0)) / 20.0;
                    // Tolerance is one twentieth of the frame diagonal, about 110 px for
                    // 1920x1080. lastCorners is not updated while still, so movement is measured
                    // from where the document first settled.
                    boolean moved = false;
                    for (int index = 0; index < overlay.lastCorners.length; index++) {
                        double distance = Math.sqrt(Math.pow(overlay.lastCorners[index].y - corners[index].y, 2.0)
                                + Math.pow(overlay.lastCorners[index].x - corners[index].x, 2.0));
                        if (distance > tolerance) {
                            moved = true;
                        }
                    }
                    overlay.lostTime = 0L;
                    // Movement resets stability; the next detection records a new start.
                    if (moved) {
                        overlay.lastCorners = null;
                        hintView.setVisibility(View.GONE);
                    } else if (System.currentTimeMillis() - overlay.lastFrameTime > 1000L) {
                        // Trigger capture once when the document stayed still long enough
                        if (overlay.callback != null && !overlay.captureTriggered) {
                            // captureTriggered makes the callback fire only once after a second of
                            // stillness; it is not reset in this method.
                            overlay.captureTriggered = true;
                            overlay.callback.onCapture();
                        }
                    } else if (System.currentTimeMillis() - overlay.lastFrameTime > 500L) {
                        // Between 500 ms and 1 s of stillness the user is told to hold the device
                        // steady.
                        hintView.setText(R.string.dontmove);
                        hintView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // First good, fresh detection: these corners and this time become the
                    // stability start.
                    overlay.lastCorners = corners;
                    overlay.lastFrameTime = System.currentTimeMillis();
                }
            }
        }

        // Map corners into view coordinates
        Point[] mappedCorners = overlay.corners;
        // Corners are copied into view coordinates; the stored buffer corners stay unchanged.
        if (mappedCorners != null) {
            float[] coordinates = new float[8];
            for (int index = 0; index < 4; index++) {
                coordinates[index * 2] = mappedCorners[index].x;
                coordinates[index * 2 + 1] = mappedCorners[index].y;
            }
            overlay.transform.mapPoints(coordinates);
            mappedCorners = new Point[4];
            for (int index = 0; index < 4; index++) {
                mappedCorners[index] = new Point((int) coordinates[index * 2], (int) coordinates[index * 2 + 1]);
            }
        }

        AnimatorSet animator = overlay.animator;
        // While an animation runs, new corners are dropped. An empty result cancels it so the
        // frame can be cleared.
        if (animator != null && animator.isRunning()) {
            if (mappedCorners != null) {
                return;
            }
            overlay.animator.cancel();
        }

        FrameView frameView = overlay.frameView;
        Point[] shownCorners = frameView.getCorners();
        // Each corner moves along a straight path over 250 ms. The animated Point objects are the
        // ones handed to the frame view, and the update listener refreshes the overlay on each
        // step.
        if (shownCorners != null && mappedCorners != null) {
            // Animate the frame from the shown corners to the new ones
            Point[] animatedCorners = new Point[4];
            for (int index = 0; index < 4; index++) {
                animatedCorners[index] = new Point(mappedCorners[index].x, mappedCorners[index].y);
            }
            ObjectAnimator[] animators = new ObjectAnimator[4];
            for (int index = 0; index < 4; index++) {
                Path path = new Path();
                path.moveTo(shownCorners[index].x, shownCorners[index].y);
                path.lineTo(mappedCorners[index].x, mappedCorners[index].y);
                animators[index] = ObjectAnimator.ofObject(animatedCorners[index],
                        new PointProperty(), new PointFToPointConverter(), path);
                animators[index].addUpdateListener(new OverlayUpdateListener(overlay));
            }
            frameView.setCorners(animatedCorners);
            overlay.animator = new AnimatorSet();
            overlay.animator.setDuration(250L);
            overlay.animator.playTogether(animators);
            overlay.animator.start();
        } else {
            // With no previous corners the frame jumps straight to the new ones, and null clears
            // it.
            frameView.setCorners(mappedCorners);
        }
    }
}
