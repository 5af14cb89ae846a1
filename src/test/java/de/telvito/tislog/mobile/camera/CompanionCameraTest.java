/*
 * Robolectric tests of the Camera plugin when configure chooses a companion-backed controller:
 * useFLIR leads to the thermal controller, and useDocScanner with type scanbot leads to the
 * scanner bridge. Each test resets static companion state and starts a fresh TestApp. It then
 * installs companion packages with CameraTestSupport as needed and drives the plugin through
 * app.call, app.post and app.await, using camera() to inspect the controller configure installed.
 * Companion failures surface as messages logged under the companion view's tag, which logged
 * checks, while the plugin calls themselves still resolve.
 */
package de.telvito.tislog.mobile.camera;

import static de.telvito.tislog.mobile.SimulatedDevice.passTime;
import static de.telvito.tislog.mobile.TestApp.json;
import static de.telvito.tislog.mobile.TestApp.rejected;
import static de.telvito.tislog.mobile.TestApp.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.camera.flir.FlirCameraController;
import de.telvito.tislog.mobile.camera.flir.FlirCameraFragment;
import de.telvito.tislog.mobile.camera.preview.Camera2Controller;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotCameraBridge;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotPreviewFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Camera plugin with the FLIR thermal camera and the Scanbot document scanner companions. */
@RunWith(RobolectricTestRunner.class)
public class CompanionCameraTest {

    /**
     * Package names the companions are installed under through CameraTestSupport.
     */
    private static final String FLIR = "de.telvito.tislog.mobile.flir";
    private static final String SCANBOT = "de.telvito.tislog.mobile.scanbot";
    /**
     * Preview placed at the origin, 320x240, filling its area; shared by the tests that start a
     * preview.
     */
    private static final JSONObject PREVIEW = json("x", 0, "y", 0, "width", 320, "height", 240, "fill", true);
    /**
     * Enables the document scanner of type scanbot with a licence string; the licence is refused
     * in these tests, so the scanner's calls are logged as failed.
     */
    private static final JSONObject SCANBOT_CONFIG = json("useDocScanner", true, "docScannerType", "scanbot",
            "docScannerScanbotLicense", "A-KEY");

    private TestApp app;

    @Before
    public void setUp() {
        CameraTestSupport.forgetCompanions();
        app = TestApp.start();
    }

    private CameraController camera() {
        // Reaches the controller that configure stored in the plugin instance; its runtime class
        // shows which implementation was chosen.
        return ((CameraPlugin) app.bridge().getPlugin("Camera").getInstance()).camera;
    }

    private static void assertError(String message, JSONObject answer) throws Exception {
        // rejected yields the error object of a failed answer, and its message is compared
        // exactly.
        assertEquals(message, rejected(answer).getString("message"));
    }

    private static boolean logged(String tag, String message) {
        // ShadowLog keeps every log line of the test; a match needs the whole message to be equal,
        // not a substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void flirPreviewAndPicture() throws Exception {
        CameraTestSupport.installTrusted(FLIR);
        // maxWidth and maxHeight bound the picture; the 320x240 asserted below comes from these
        // values.
        resolved(app.call("Camera", "configure", json("useFLIR", true, "maxWidth", 320, "maxHeight", 240)));
        FlirCameraController flir = (FlirCameraController) camera();
        resolved(app.call("Camera", "startPreview", PREVIEW));
        app.idle();
        // app.idle has run the fragment transaction, so the fragment is attached and its view's
        // container exists.
        FlirCameraFragment fragment = flir.fragment;
        assertTrue(fragment.isAdded());
        assertTrue(fragment.flirView.containerView != null);

        // The page gets the thermal picture, of the configured size
        assertEquals(new Size(320, 240), CameraTestSupport.pictureSize(app.call("Camera", "takePicture", null)));

        resolved(app.call("Camera", "zoomIn", null));
        resolved(app.call("Camera", "zoomOut", null));
        CameraTestSupport.hideShowAndStop(app, fragment);
        // After stopPreview every call that needs the preview is rejected with the same message.
        assertError("Preview not started", app.call("Camera", "takePicture", null));
        assertError("Preview not started", app.call("Camera", "zoomIn", null));
    }

    @Test
    public void flirSignedByOthersIsNotLoadedAndThePictureIsRefused() throws Exception {
        CameraTestSupport.installSignedByOthers(FLIR);
        resolved(app.call("Camera", "configure", json("useFLIR", true)));
        // A companion signed by others still yields the thermal controller; only its
        // initialization fails, and that is logged.
        assertTrue(camera() instanceof FlirCameraController);
        assertTrue(logged("FLIRView", "Failed to initialize FLIR"));
        resolved(app.call("Camera", "startPreview", PREVIEW));
        app.idle();
        // With no companion loaded the preview still starts, but the picture request is rejected.
        assertError("takePicture failed", app.call("Camera", "takePicture", null));
    }

    @Test
    public void scanbotWorksBehindItsRefusedLicence() throws Exception {
        CameraTestSupport.installTrusted(SCANBOT);
        // Listening for takePicture events before configuring lets the test show later that no
        // automatic snap was sent.
        String event = app.listen("Camera", "takePicture");
        resolved(app.call("Camera", "configure", SCANBOT_CONFIG));
        ScanbotCameraBridge scanbot = (ScanbotCameraBridge) camera();
        // The licence refusal shows only as a log line, while configure still resolves.
        assertTrue(logged("ScanbotView", "Failed to invoke configure"));

        resolved(app.call("Camera", "startPreview", PREVIEW));
        app.idle();
        ScanbotPreviewFragment fragment = scanbot.fragment;
        assertTrue(fragment.isAdded());
        assertTrue(logged("ScanbotView", "Failed to invoke start"));
        resolved(app.call("Camera", "zoomIn", null));
        resolved(app.call("Camera", "zoomIn", null));
        resolved(app.call("Camera", "zoomOut", null));
        app.idle();
        // From 0, two steps in and one step out leave 0.1, the size of one step.
        assertEquals(0.1f, fragment.zoomLevel, 0.001);
        fragment.flashButton.performClick();
        assertTrue(fragment.flashOn);

        // Unlicensed, the scanner takes no picture: the call times out after 5 s, and no auto-snap comes
        String call = app.post("Camera", "takePicture", null);
        // post returns a call id without waiting; idling hands the request to the scanner, whose
        // failed takePicture is logged.
        app.idle();
        assertTrue(logged("ScanbotView", "Failed to invoke takePicture"));
        // Advancing the simulated clock by 5000 ms reaches the capture timeout.
        passTime(app, 5000);
        assertError("Capture timed out", app.await(call));
        assertTrue(app.answers(event).isEmpty());

        CameraTestSupport.hideShowAndStop(app, fragment);
        // Stopping clears the bridge's fragment reference as well as removing the fragment.
        assertNull(scanbot.fragment);
    }

    @Test
    public void scanbotIsNotChosenWhenAbsentOrSignedByOthers() throws Exception {
        // With the package not installed, configure falls back to the Camera2 controller.
        resolved(app.call("Camera", "configure", SCANBOT_CONFIG));
        assertTrue(camera() instanceof Camera2Controller);
        CameraTestSupport.installSignedByOthers(SCANBOT);
        // A package signed by others leaves the choice unchanged, but its failed initialization is
        // logged.
        resolved(app.call("Camera", "configure", SCANBOT_CONFIG));
        assertTrue(camera() instanceof Camera2Controller);
        assertTrue(logged("ScanbotView", "Failed to initialize Scanbot"));
    }
}
