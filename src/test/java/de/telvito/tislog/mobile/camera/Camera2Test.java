/*
 * Drives the Camera plugin's camera2 path against a simulated back camera: configure,
 * startPreview, the CameraPreviewFragment's capture session, picture taking, zoom, torch and the
 * document scanner. Plugin calls answer on the main looper through app.idle(), while the fragment
 * handles camera events on its cameraThread. Each step therefore idles both loopers, sometimes
 * more than once, before reading fragment fields. Picture tests post takePicture, drive the
 * capture state with a simulated result or passed time, then deliver a JPEG to the image reader.
 * Finally they await the answer and check its decoded size.
 */
package de.telvito.tislog.mobile.camera;

import static de.telvito.tislog.mobile.SimulatedDevice.addBackCamera;
import static de.telvito.tislog.mobile.SimulatedDevice.deliver;
import static de.telvito.tislog.mobile.SimulatedDevice.passTime;
import static de.telvito.tislog.mobile.TestApp.json;
import static de.telvito.tislog.mobile.TestApp.rejected;
import static de.telvito.tislog.mobile.TestApp.resolved;
import static de.telvito.tislog.mobile.camera.CameraTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import de.telvito.tislog.mobile.SimulatedDevice;
import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.camera.preview.Camera2Controller;
import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.CaptureResultCallback;
import de.telvito.tislog.mobile.camera.preview.DocScannerHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/** The Camera plugin on the camera2 implementation (the default configuration, api "v21"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedDevice.QueuedImageReader.class)
public class Camera2Test {

    private TestApp app;

    @Before
    public void setUp() {
        // Companions left over from earlier tests are forgotten first. A back camera with auto
        // focus is then added before the app starts, so the plugin finds it as camera "0".
        CameraTestSupport.forgetCompanions();
        addBackCamera(CaptureRequest.CONTROL_AF_MODE_AUTO);
        app = TestApp.start();
    }

    private CameraPlugin plugin() {
        return (CameraPlugin) app.bridge().getPlugin("Camera").getInstance();
    }

    private static void assertError(String message, JSONObject answer) throws Exception {
        assertEquals(message, rejected(answer).getString("message"));
    }

    /** Configures camera2 with the options, starts a 320x240 dp preview at (10, 20) and opens the camera. */
    private CameraPreviewFragment start(JSONObject options) throws Exception {
        // Configure first so the preview starts with these options. Once startPreview answers, the
        // fragment exists. Passing zero time gives the TextureView its surface, then both loopers
        // are idled so the camera opens and the session starts.
        resolved(app.call("Camera", "configure", options));
        resolved(app.call("Camera", "startPreview", json("x", 10, "y", 20, "width", 320, "height", 240, "fill", false)));
        CameraPreviewFragment fragment = ((Camera2Controller) plugin().camera).fragment;
        // The display draws: the TextureView gets its surface
        passTime(app, 0);
        idle(fragment.cameraThread.getLooper());
        app.idle();
        return fragment;
    }

    @Test
    public void configureReadsTheOptionsAndPicksTheImplementation() throws Exception {
        resolved(app.call("Camera", "configure", json("api", "v21", "camera", "front", "flashMode", "torch",
                "maxWidth", 800, "quality", 50, "docScannerAutoSnapping", false, "flirTargetX", 0.5, "useDocScanner", true)));
        CameraSettings config = plugin().config;
        assertTrue(plugin().camera instanceof Camera2Controller);
        // "v21" is stored as cameraApi 3 and "front" as cameraFacing 1. maxHeight, which was not
        // given, reads 768, and targetSize stays -1. With useDocScanner and no scanbot options,
        // docScannerType is 1 and scanbotOptions is empty.
        assertEquals(3, config.cameraApi);
        assertEquals(1, config.cameraFacing);
        assertEquals(4, config.flashMode);
        assertEquals(800, config.maxWidth);
        assertEquals(768, config.maxHeight);
        assertEquals(50, config.quality);
        assertEquals(1, config.docScannerType);
        assertFalse(config.autoSnapping);
        assertEquals(0.5f, config.targetX, 0);
        assertEquals(-1f, config.targetSize, 0);
        assertTrue(config.useDocScanner);
        assertEquals(0, config.scanbotOptions.length());

        // Each configure picks the implementation anew. v19 yields the v19 CameraCommands, and
        // useFLIR yields the FLIR controller even with api v21.
        resolved(app.call("Camera", "configure", json("api", "v19")));
        assertTrue(plugin().camera instanceof de.telvito.tislog.mobile.camera.v19.CameraCommands);
        resolved(app.call("Camera", "configure", json("useFLIR", true, "api", "v21")));
        assertTrue(plugin().camera instanceof de.telvito.tislog.mobile.camera.flir.FlirCameraController);
    }

    @Test
    public void startPreviewAddsTheFragmentAndStartsTheSession() throws Exception {
        CameraPreviewFragment fragment = start(new JSONObject());
        assertEquals(fragment, app.activity.getSupportFragmentManager().findFragmentById(
                de.telvito.tislog.mobile.vehicleCheck.R.id.fragment_container_view));
        float density = app.activity.getResources().getDisplayMetrics().density;
        // dp values become pixels through the display density, truncated to int; for example, 320
        // dp at density 1.5 gives 480.
        assertEquals((int) (320 * density), fragment.viewWidth);
        assertEquals((int) (20 * density), fragment.marginTop);
        assertEquals("0", fragment.cameraId);
        assertTrue(fragment.captureSession != null);
        // Without the document scanner the mode switch and the progress view are hidden
        assertEquals(android.view.View.GONE, fragment.modeSwitchLayout.getVisibility());

        // A new configuration restarts the running preview with it
        Object session = fragment.captureSession;
        // Reconfiguring a running preview builds a new session with the new quality. The main
        // looper is idled both before and after the camera thread so the restart can finish.
        resolved(app.call("Camera", "configure", json("quality", 40)));
        app.idle();
        idle(fragment.cameraThread.getLooper());
        app.idle();
        assertEquals(40, fragment.options.quality);
        assertTrue(fragment.captureSession != null && fragment.captureSession != session);

        // startPreview needs every option. Without fill, the JSON lookup fails and its message
        // becomes the rejection.
        assertError("No value for fill", app.call("Camera", "startPreview", json("x", 0, "y", 0, "width", 1, "height", 1)));
    }

    @Test
    public void hideShowAndStopPreview() throws Exception {
        CameraPreviewFragment fragment = start(new JSONObject());
        CameraTestSupport.hideShowAndStop(app, fragment);
        // After stop the session is gone, and every call that needs a preview is rejected.
        assertNull(fragment.captureSession);
        assertError("Preview not started", app.call("Camera", "showPreview", null));
        assertError("Preview not started", app.call("Camera", "hidePreview", null));
        assertError("Preview not started", app.call("Camera", "takePicture", null));
    }

    @Test
    public void takePictureAnswersWithTheScaledPictureAndRefusesASecondOne() throws Exception {
        CameraPreviewFragment fragment = start(json("maxWidth", 800, "maxHeight", 600));
        String first = app.post("Camera", "takePicture", null);
        app.idle();
        idle(fragment.cameraThread.getLooper());
        // The posted call leaves the fragment in capture state 1, and a second takePicture is
        // refused at once instead of queuing.
        assertEquals(1, fragment.captureState);
        assertError("takePicture is already in progress", app.call("Camera", "takePicture", null));

        // The camera reports the focus locked and the exposure settled: the still capture starts
        TotalCaptureResult locked = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build();
        // Posting to cameraHandler runs the callback on the camera thread, where real capture
        // results arrive; afterwards the state is 4.
        fragment.cameraHandler.post(() -> new CaptureResultCallback(fragment)
                .onCaptureCompleted(fragment.captureSession, fragment.previewRequest, locked));
        idle(fragment.cameraThread.getLooper());
        assertEquals(4, fragment.captureState);

        deliver(fragment.jpegImageReader, SimulatedDevice.jpeg(4000, 3000, new Rect()));
        idle(fragment.cameraThread.getLooper());
        // Turned upright, the 4000x3000 JPEG is 3000x4000. Scaling it by 0.2 gives 600x800, within
        // the 800 by 600 limits turned the same way.
        JSONObject answer = app.await(first);
        resolved(answer);
        // The picture, turned upright (sensor at 90 degrees), fits 600x800
        assertEquals(new Size(600, 800), CameraTestSupport.pictureSize(answer));
    }

    @Test
    public void takePictureTimesOutWithoutAnImage() throws Exception {
        CameraPreviewFragment fragment = start(new JSONObject());
        String call = app.post("Camera", "takePicture", null);
        app.idle();
        idle(fragment.cameraThread.getLooper());
        // Focus never locks: after 3 s metering, which this camera lacks, so the still capture runs
        passTime(app, 3000);
        idle(fragment.cameraThread.getLooper());
        assertEquals(4, fragment.captureState);
        // No image is delivered, so a further 5 s ends the still capture with a timeout rejection.
        passTime(app, 5000);
        idle(fragment.cameraThread.getLooper());
        assertError("captureStillPicture(): Capture timed out", app.await(call));
    }

    @Test
    public void zoomStaysWithinOneAndTheDeviceMaximum() throws Exception {
        CameraPreviewFragment fragment = start(new JSONObject());
        // Five zoomIn steps end at factor 4. The crop region is the 4000x3000 array divided by 4
        // and centred: 1000x750 starting at (1500, 1125). Five zoomOut steps return to 1 and the
        // full array.
        for (int i = 0; i < 5; i++) {
            resolved(app.call("Camera", "zoomIn", null));
            idle(fragment.cameraThread.getLooper());
        }
        assertEquals(4f, fragment.zoomFactor, 0);
        assertEquals(new Rect(1500, 1125, 2500, 1875), fragment.previewRequest.get(CaptureRequest.SCALER_CROP_REGION));
        for (int i = 0; i < 5; i++) {
            resolved(app.call("Camera", "zoomOut", null));
            idle(fragment.cameraThread.getLooper());
        }
        assertEquals(1f, fragment.zoomFactor, 0);
        assertEquals(new Rect(0, 0, 4000, 3000), fragment.previewRequest.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void toggleFlashlightIsRefusedWhileAPreviewExists() throws Exception {
        start(new JSONObject());
        // The torch is refused with ILLEGAL_STATE while a preview exists. After stopPreview, each
        // toggle flips the torch mode of camera "0".
        JSONObject refused = app.call("Camera", "toggleFlashlight", null);
        assertError("Torch can't be enabled while the camera is active", refused);
        assertEquals("ILLEGAL_STATE", refused.getJSONObject("error").getString("code"));

        resolved(app.call("Camera", "stopPreview", null));
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)
                app.activity.getSystemService(android.content.Context.CAMERA_SERVICE);
        resolved(app.call("Camera", "toggleFlashlight", null));
        assertTrue(org.robolectric.Shadows.shadowOf(manager).getTorchMode("0"));
        resolved(app.call("Camera", "toggleFlashlight", null));
        assertFalse(org.robolectric.Shadows.shadowOf(manager).getTorchMode("0"));
    }
    /** Runs the UI until the fragment takes preview frames again (the scanner's answer arrived). */
    private void awaitScanner(CameraPreviewFragment fragment) throws Exception {
        // Polls up to 500 times with 5 ms sleeps, about 2.5 s, idling the main looper each round;
        // the assert fails the test if the scanner stays busy.
        for (int i = 0; i < 500 && fragment.scannerBusy; i++) {
            Thread.sleep(5);
            app.idle();
        }
        assertFalse(fragment.scannerBusy);
    }

    @Test
    public void withoutATrustedDocScannerThePictureIsCroppedToAPaperBox() throws Exception {
        // A DocScanner signed by others is not loaded
        CameraTestSupport.installSignedByOthers("de.telvito.tislog.mobile.docscanner");
        CameraPreviewFragment fragment = start(json("useDocScanner", true));
        // With the scanner package not loaded, scanSettings ends at state 2 and not available, and
        // the mode switch stays hidden.
        assertEquals(2, fragment.scanSettings.state);
        assertFalse(fragment.scanSettings.available);
        assertEquals(android.view.View.GONE, fragment.modeSwitchLayout.getVisibility());
        // A preview frame shows the centred paper box of the 640x480 preview in the overlay
        deliver(fragment.yuvImageReader, CameraTestSupport.yuv(640, 480, new Rect()));
        idle(fragment.cameraThread.getLooper());
        awaitScanner(fragment);
        // For 640x480 the box is 576x408, inset 32 and 36; 576 / 408 ≈ 1.41, close to the square
        // root of two.
        assertEquals(new Rect(32, 36, 608, 444), DocScannerHelper.getCropRect(fragment.previewSize));
        assertEquals(4, fragment.overlayView.frameView.getCorners().length);

        String call = app.post("Camera", "takePicture", null);
        app.idle();
        idle(fragment.cameraThread.getLooper());
        // No focus result is simulated; as in the timeout test, 3 s of passed time moves the
        // capture on to the still picture.
        passTime(app, 3000);
        idle(fragment.cameraThread.getLooper());
        deliver(fragment.jpegImageReader, SimulatedDevice.jpeg(4000, 3000, new Rect()));
        idle(fragment.cameraThread.getLooper());
        Size picture = CameraTestSupport.pictureSize(app.await(call));
        // The result follows the paper box's ratio: 1024 high and about 724 wide.
        assertEquals(1024, picture.getHeight());
        assertEquals(Math.sqrt(2), picture.getHeight() / (double) picture.getWidth(), 0.01);
    }

    @Test
    public void withTheDocScannerADocumentHeldStillFiresTheTakePictureEvent() throws Exception {
        CameraTestSupport.installTrusted("de.telvito.tislog.mobile.docscanner");
        String listener = app.listen("Camera", "takePicture");
        CameraPreviewFragment fragment = start(json("useDocScanner", true));
        awaitScanner(fragment);
        // With the scanner package loaded, scanSettings reaches state 1 and the mode switch shows.
        assertEquals(1, fragment.scanSettings.state);
        assertEquals(android.view.View.VISIBLE, fragment.modeSwitchLayout.getVisibility());

        Rect document = new Rect(40, 40, 600, 440);
        deliver(fragment.yuvImageReader, CameraTestSupport.yuv(640, 480, document));
        idle(fragment.cameraThread.getLooper());
        awaitScanner(fragment);
        // The third detected corner is the document's bottom-right pixel, (600 - 1, 440 - 1). The
        // first sighting fires no event.
        assertEquals(new android.graphics.Point(599, 439), fragment.overlayView.corners[2]);
        assertTrue(app.answers(listener).isEmpty());

        // A second later (the overlay keeps the wall clock) the document has not moved: it asks for the picture
        Thread.sleep(1100);
        deliver(fragment.yuvImageReader, CameraTestSupport.yuv(640, 480, document));
        idle(fragment.cameraThread.getLooper());
        awaitScanner(fragment);
        // The second matching frame fires exactly one takePicture event, and it succeeds.
        assertEquals(1, app.answers(listener).size());
        assertTrue(app.answers(listener).get(0).getBoolean("success"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withTheDocScannerThePictureIsTheDocumentTurnedUpright() throws Exception {
        CameraTestSupport.installTrusted("de.telvito.tislog.mobile.docscanner");
        CameraPreviewFragment fragment = start(json("useDocScanner", true));
        awaitScanner(fragment);
        String call = app.post("Camera", "takePicture", null);
        app.idle();
        idle(fragment.cameraThread.getLooper());
        passTime(app, 3000);
        idle(fragment.cameraThread.getLooper());
        deliver(fragment.jpegImageReader, SimulatedDevice.jpeg(400, 300, new Rect(50, 50, 350, 200)));
        idle(fragment.cameraThread.getLooper());
        // The 300x150 document alone, turned by the sensor's 90 degrees
        Size picture = CameraTestSupport.pictureSize(app.await(call));
        // Both sides allow 2 pixels around 149 and 299, one less than the turned 150x300 document.
        assertEquals(149, picture.getWidth(), 2);
        assertEquals(299, picture.getHeight(), 2);
    }
}
