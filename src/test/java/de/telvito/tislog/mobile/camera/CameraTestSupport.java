package de.telvito.tislog.mobile.camera;

import static de.telvito.tislog.mobile.TestApp.resolved;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;

import androidx.fragment.app.Fragment;

import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.camera.preview.DocScannerHelper;
import de.telvito.tislog.mobile.flir.api.FLIRView;
import de.telvito.tislog.mobile.scanbot.api.ScanbotView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The devices the camera tests need: a camera2 back camera, installed companion programs, and frames that an
 * ImageReader hands out (Robolectric's readers give images without pixel planes).
 */
public final class CameraTestSupport {

    /** hidePreview hides the preview's fragment, showPreview shows it again, stopPreview removes it. */
    public static void hideShowAndStop(TestApp app, Fragment fragment) throws JSONException {
        resolved(app.call("Camera", "hidePreview", null));
        app.idle();
        assertTrue(fragment.isHidden());
        resolved(app.call("Camera", "showPreview", null));
        app.idle();
        assertFalse(fragment.isHidden());
        resolved(app.call("Camera", "stopPreview", null));
        app.idle();
        assertFalse(fragment.isAdded());
    }

    /** Frames for the next acquireLatestImage calls, and the shadow that hands them out. */
    public static final Queue<Image> frames = new ArrayDeque<>();

    @Implements(ImageReader.class)
    public static class QueuedImageReader extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            synchronized (frames) {
                return frames.poll();
            }
        }
    }

    /** Load state of the companions is static: each test starts from nothing loaded. */
    public static void forgetCompanions() {
        FLIRView.apiClass = null;
        ScanbotView.scanbotClass = null;
        ScanbotView.scanbotConfig = null;
        DocScannerHelper.loader = null;
        DocScannerHelper.session = null;
        frames.clear();
    }

    /**
     * The device's back camera, for both camera APIs: sensor at 90 degrees; for camera2 a 4000x3000 array, zoom up
     * to 4, a flash and the given focus modes.
     */
    public static void addBackCamera(int... focusModes) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, focusModes);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720))
                .addOutputSize(0x21 /* HAL BLOB: JPEG */, new Size(4000, 3000)).build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Installs a companion program's package, signed with the signature given (or unsigned). */
    public static void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = signature == null ? null : new Signature[] {signature};
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Signs the app itself, as a device sees it. */
    public static void signApp(Signature signature) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {signature};
    }

    /** Hands the frame to the reader's listener, as the camera does when it delivers one. */
    public static void deliver(ImageReader reader, Image frame) {
        synchronized (frames) {
            frames.add(frame);
        }
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    public static void idle(Looper looper) {
        shadowOf(looper).idle();
    }

    /** A camera picture: JPEG data of the size, a white document (left, top, right, bottom) on black. */
    public static Image jpeg(int width, int height, Rect document) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(document, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new Frame(ImageFormat.JPEG, width, height, new Plane(ByteBuffer.wrap(out.toByteArray()), 0, 0));
    }

    /** A preview frame: a bright box (left, top, right, bottom) on a dark ground, grey chroma. */
    public static Image yuv(int width, int height, Rect box) {
        ByteBuffer y = ByteBuffer.allocate(width * height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y.put(row * width + col, (byte) (box.contains(col, row) ? 230 : 30));
            }
        }
        ByteBuffer chroma = ByteBuffer.allocate(width * height / 2);
        return new Frame(ImageFormat.YUV_420_888, width, height, new Plane(y, width, 1),
                new Plane(chroma, width, 2), new Plane(chroma, width, 2));
    }

    /** The size of the picture in an answer's data URL. */
    public static Size pictureSize(JSONObject answer) throws JSONException {
        String url = answer.getJSONObject("data").getString("image");
        byte[] bytes = Base64.decode(url.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    /** Lets the calls posted so far run, then lets the time pass. */
    public static void advance(TestApp app, long millis) {
        app.idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        app.idle();
    }

    static final class Frame extends Image {
        final int format;
        final int width;
        final int height;
        final Plane[] planes;
        boolean closed;

        Frame(int format, int width, int height, Plane... planes) {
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
        @Override public void close() { closed = true; }
    }

    static final class Plane extends Image.Plane {
        final ByteBuffer buffer;
        final int rowStride;
        final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
