/*
 * Static helpers shared by the camera tests: they reset static companion-loading state, register
 * companion packages with the shadow package manager under a chosen signature, build synthetic YUV
 * frames, and decode the JPEG returned in a plugin answer. Tests call forgetCompanions before
 * TestApp.start, so each test begins with no companion class loaded and an empty frame queue.
 * installTrusted and installSignedByOthers both first give the app's own package APP_SIGNATURE, so
 * a companion's certificate is always compared against one known value. hideShowAndStop drives the
 * plugin through hide, show and stop, idling after each call so the queued fragment transaction
 * has run before the check.
 */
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
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;

import androidx.fragment.app.Fragment;

import de.telvito.tislog.mobile.SimulatedDevice;
import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.camera.preview.DocScannerHelper;
import de.telvito.tislog.mobile.flir.api.FLIRView;
import de.telvito.tislog.mobile.scanbot.api.ScanbotView;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the camera tests need beside the device (SimulatedDevice): installed companion programs, preview frames,
 * and the checks the three implementations share.
 */
public final class CameraTestSupport {

    /**
     * One fixed signature shared by the app and by companions from installTrusted, so the two
     * signature arrays compare equal.
     */
    private static final Signature APP_SIGNATURE = new Signature("0102030405");

    /** hidePreview hides the preview's fragment, showPreview shows it again, stopPreview removes it. */
    public static void hideShowAndStop(TestApp app, Fragment fragment) throws JSONException {
        // Each call is followed by app.idle so the fragment transaction it queued has run before
        // the fragment's state is checked.
        resolved(app.call("Camera", "hidePreview", null));
        app.idle();
        assertTrue(fragment.isHidden());
        resolved(app.call("Camera", "showPreview", null));
        app.idle();
        assertFalse(fragment.isHidden());
        resolved(app.call("Camera", "stopPreview", null));
        app.idle();
        // After stopPreview the fragment is removed, not merely hidden, so isAdded is false.
        assertFalse(fragment.isAdded());
    }

    /** Load state of the companions is static: each test starts from nothing loaded. */
    public static void forgetCompanions() {
        // These fields are static, so without clearing them a companion class loaded by one test
        // would carry into the next test.
        FLIRView.apiClass = null;
        ScanbotView.scanbotClass = null;
        ScanbotView.scanbotConfig = null;
        DocScannerHelper.loader = null;
        DocScannerHelper.session = null;
        // The simulated device's frame queue is static too; frames left over from one test could
        // reach a later test's preview.
        SimulatedDevice.frames.clear();
    }

    /** Installs a companion program's package, signed with the signature given. */
    private static void install(String packageName, Signature signature) {
        // Only the package name, an application info and one signature are filled in; these are
        // what the shadow package manager reports for the package afterwards.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[] {signature};
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Installs a companion program's package signed like the app. */
    public static void installTrusted(String packageName) {
        // The app is signed first, so the app and the companion carry the same APP_SIGNATURE.
        signApp(APP_SIGNATURE);
        install(packageName, APP_SIGNATURE);
    }

    /** Installs a companion program's package signed with another certificate than the app's. */
    public static void installSignedByOthers(String packageName) {
        signApp(APP_SIGNATURE);
        // The app still gets APP_SIGNATURE, so the companion's different signature is the only
        // mismatch.
        install(packageName, new Signature("0a0b0c0d0e"));
    }

    /** Signs the app itself, as a device sees it. */
    private static void signApp(Signature signature) {
        Context context = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo returns the shadow's stored entry, so assigning signatures
        // here changes what later package lookups report for the app itself.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {signature};
    }

    public static void idle(Looper looper) {
        // Runs the tasks already posted to that looper, without advancing the simulated clock.
        shadowOf(looper).idle();
    }

    /** A preview frame: a bright box (left, top, right, bottom) on a dark ground, grey chroma. */
    public static Image yuv(int width, int height, Rect box) {
        // Luma plane of width*height bytes, one per pixel, row-major with row stride equal to
        // width and pixel stride 1.
        ByteBuffer y = ByteBuffer.allocate(width * height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Rect.contains includes left and top but excludes right and bottom: for box (10,
                // 10, 20, 20), pixel (10, 10) gets 230 and pixel (20, 20) gets 30.
                y.put(row * width + col, (byte) (box.contains(col, row) ? 230 : 30));
            }
        }
        // One buffer of width*height/2 bytes backs both chroma planes, with row stride width and
        // pixel stride 2; for 320x240 that is 38400 bytes.
        ByteBuffer chroma = ByteBuffer.allocate(width * height / 2);
        return new SimulatedDevice.Frame(ImageFormat.YUV_420_888, width, height, new SimulatedDevice.Plane(y, width, 1),
                new SimulatedDevice.Plane(chroma, width, 2), new SimulatedDevice.Plane(chroma, width, 2));
    }

    /** The size of the picture in an answer's data URL. */
    public static Size pictureSize(JSONObject answer) throws JSONException {
        String url = answer.getJSONObject("data").getString("image");
        // The data-URL prefix is cut off by its length and the rest is Base64-decoded into JPEG
        // bytes.
        byte[] bytes = Base64.decode(url.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The decoded bitmap's dimensions, for example 320x240 when the camera was configured with
        // maxWidth 320 and maxHeight 240.
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }
}
