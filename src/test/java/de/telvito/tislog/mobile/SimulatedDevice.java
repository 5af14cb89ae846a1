/*
 * Registers a back camera with both camera APIs, makes media playable, advances the main looper,
 * and installs Robolectric shadows that answer camera requests with generated JPEG pictures.
 * Frames travel through the shared frames queue: deliver or a camera2 capture adds one and signals
 * the reader's surface, and QueuedImageReader hands it out on the next acquireLatestImage. The
 * readers map, filled when a reader's surface is created, lets CaptureSession find which JPEG
 * reader a request targets. Posted results such as focus and pictures run only when passTime lets
 * the looper go.
 */
package de.telvito.tislog.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * The device's part that Robolectric, the host here, leaves out, for the tests and the start example: the back
 * camera, the display, media and the passing of time. With the shadows below the camera answers by itself: focus
 * and exposure settle when the app asks, and each picture request gets a white box on a black ground of the size
 * the app asked for. Without them a test hands over frames itself.
 */
public final class SimulatedDevice {

    /** The length of every playable sound. */
    public static final int MEDIA_MS = 1000;

    /**
     * The device's back camera, for both camera APIs: sensor at 90 degrees; for camera2 a 4000x3000 array, zoom up
     * to 4, a flash and the given focus modes.
     */
    public static void addBackCamera(int... focusModes) {
        // The legacy API learns of the camera as id 0 through ShadowCamera, camera2 as "0" through
        // the CameraManager shadow below.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The focus modes come from the caller; called with none, the camera2 side lists no auto
        // focus modes.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, focusModes);
        // Preview sizes 640x480 (4:3) and 1280x720 (16:9) in the default format, and one JPEG size
        // equal to the active array.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720))
                .addOutputSize(0x21 /* HAL BLOB: JPEG */, new Size(4000, 3000)).build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Every sound the app opens (a file or asset that exists) is playable media of MEDIA_MS. */
    public static void playableMedia() {
        // Every data source gets the same info: a duration of MEDIA_MS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
    }

    /** Lets the calls posted so far run, lets the display draw a frame, then lets the time pass. */
    public static void passTime(TestApp app, long millis) {
        // The first idle lets posted calls finish, which may add a TextureView; draw then gives it
        // a surface; idleFor moves the main looper's clock so that delayed messages fall due; the
        // last idle runs what those posted.
        app.idle();
        draw(app.activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        app.idle();
    }

    /** A drawn TextureView that waits for its surface gets one, as the GPU gives it on its first frame. */
    private static void draw(View view) {
        // The instanceof patterns bind textureView and group; any other view is a leaf and is
        // skipped.
        if (view instanceof TextureView textureView) {
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            // Only a shown view with no surface yet and a listener gets one, so repeated passTime
            // calls announce each surface once.
            if (textureView.isShown() && !textureView.isAvailable() && listener != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                textureView.setSurfaceTexture(texture);
                listener.onSurfaceTextureAvailable(texture, textureView.getWidth(), textureView.getHeight());
            }
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                draw(group.getChildAt(i));
            }
        }
    }

    /** A camera picture: JPEG data of the size, a white document (left, top, right, bottom) on black. */
    public static Image jpeg(int width, int height, Rect document) {
        // The whole JPEG goes into one plane with zero strides, as compressed data has no row
        // layout.
        return new Frame(ImageFormat.JPEG, width, height, new Plane(ByteBuffer.wrap(jpegData(width, height, document)), 0, 0));
    }

    private static byte[] jpegData(int width, int height, Rect document) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(document, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90; the result is real compressed data, so decoding it yields the black frame
        // with the white document.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The picture the camera takes by itself: a white box in the middle half of the frame. */
    private static Rect box(int width, int height) {
        // For 4000x3000 this is (1000, 750, 3000, 2250).
        return new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
    }

    /** Frames for the next acquireLatestImage calls, and the shadow that hands them out. */
    public static final Queue<Image> frames = new ArrayDeque<>();

    /** The reader behind each reader's surface, so the camera finds the reader a request targets. */
    private static final Map<Surface, ImageReader> readers = Collections.synchronizedMap(new WeakHashMap<>());

    @Implements(ImageReader.class)
    public static class QueuedImageReader extends ShadowImageReader {
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // The lock on frames matches deliver, which may run on a camera handler thread; poll
            // returns null when no frame is queued.
            synchronized (frames) {
                return frames.poll();
            }
        }

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            // Each created surface is remembered with its reader; the weak keys let a discarded
            // surface drop out of the map.
            readers.put(surface, reader);
            return surface;
        }
    }

    /** Hands the frame to the reader's listener, as the camera does when it delivers one. */
    public static void deliver(ImageReader reader, Image frame) {
        synchronized (frames) {
            frames.add(frame);
        }
        Surface surface = reader.getSurface();
        // Locking and posting an empty canvas on the reader's surface announces a frame, so the
        // reader's listener runs and acquires the queued frame.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** The legacy camera: autofocus succeeds, and a picture is JPEG data of the picture size set. */
    @Implements(Camera.class)
    public static class LegacyCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // super keeps the callback for ShadowCamera; the success report is posted to the main
            // looper, so it arrives only when the test lets time pass.
            super.autoFocus(callback);
            new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, camera));
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture takes the size the app set in the parameters; the shutter and raw
            // callbacks are never called.
            Camera.Size size = camera.getParameters().getPictureSize();
            byte[] data = jpegData(size.width, size.height, box(size.width, size.height));
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
        }
    }

    /**
     * The camera2 session: each request completes at once with the focus locked when it triggers focus and the
     * exposure settled, and a request that targets a JPEG reader delivers a picture of the reader's size into it.
     */
    @Implements(CameraCaptureSessionImpl.class)
    public static class CaptureSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // A repeating request completes once, like a single capture, rather than on every
            // frame.
            return capture(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                ImageReader reader = readers.get(target);
                // Only JPEG readers get a picture; preview targets and other readers receive
                // nothing, so a test feeds those frames itself through deliver.
                if (reader != null && reader.getImageFormat() == ImageFormat.JPEG) {
                    deliver(reader, jpeg(reader.getWidth(), reader.getHeight(), box(reader.getWidth(), reader.getHeight())));
                }
            }
            // Focus reports locked only for a request carrying CONTROL_AF_TRIGGER_START; exposure
            // reports converged on every result.
            boolean focus = Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER));
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, focus ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_INACTIVE)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build();
            // The completion is posted to the handler's looper, or to the calling thread's when
            // handler is null, so it runs after capture returns; 1 is returned as the sequence id.
            new Handler(handler != null ? handler.getLooper() : Looper.myLooper()).post(() -> callback.onCaptureCompleted(session, request, result));
            return 1;
        }
    }

    /**
     * A minimal Image carrying a format, size and planes; timestamp, transform and scaling mode
     * are all 0, and close does nothing, so the same frame can still be read after the app closes
     * it.
     */
    public static final class Frame extends Image {
        final int format;
        final int width;
        final int height;
        final Plane[] planes;

        public Frame(int format, int width, int height, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    /**
     * Strides are returned exactly as given; nothing checks them against the buffer.
     */
    public static final class Plane extends Image.Plane {
        final ByteBuffer buffer;
        final int rowStride;
        final int pixelStride;

        public Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
