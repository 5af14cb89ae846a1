/*
 * Robolectric tests of the Camera plugin configured with api v19, whose CameraCommands controller
 * drives android.hardware.Camera through a CameraPreviewFragment. setUp adds a back camera to the
 * simulated device before the app starts and then configures v19, so every test begins with that
 * controller and no preview. start() places the preview, advances the clock 100 ms so the camera
 * opens, and returns the fragment, whose preview exposes the shadowed Camera and its Parameters.
 * The picture tests post the call, trigger or withhold the autofocus callback, and advance the
 * clock past the focus and picture timeouts.
 */
package de.telvito.tislog.mobile.camera;

import static de.telvito.tislog.mobile.SimulatedDevice.passTime;
import static de.telvito.tislog.mobile.TestApp.json;
import static de.telvito.tislog.mobile.TestApp.rejected;
import static de.telvito.tislog.mobile.TestApp.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.FrameLayout;

import de.telvito.tislog.mobile.SimulatedDevice;
import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.camera.v19.CameraCommands;
import de.telvito.tislog.mobile.camera.v19.CameraPreviewFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The Camera plugin on the legacy camera, the implementation of api "v19". */
@RunWith(RobolectricTestRunner.class)
public class LegacyCameraTest {

    /** A camera whose picture only comes when the test hands it over. */
    @Implements(Camera.class)
    public static class SlowCamera extends ShadowCamera {
        /**
         * Static so the test can reach the jpeg callback the plugin passed in.
         */
        static Camera.PictureCallback pending;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The callback is stored instead of invoked, so the picture arrives only when the test
            // calls onPictureTaken.
            pending = jpeg;
        }
    }

    private TestApp app;

    @Before
    public void setUp() throws Exception {
        CameraTestSupport.forgetCompanions();
        // Added before the app starts, so the plugin finds camera id 0 when the preview opens.
        SimulatedDevice.addBackCamera();
        app = TestApp.start();
        // api v19 selects CameraCommands, which commands() casts to.
        resolved(app.call("Camera", "configure", json("api", "v19")));
    }

    private CameraCommands commands() {
        return (CameraCommands) ((CameraPlugin) app.bridge().getPlugin("Camera").getInstance()).camera;
    }

    private static void assertError(String message, JSONObject answer) throws Exception {
        assertEquals(message, rejected(answer).getString("message"));
    }

    private CameraPreviewFragment start(int x, int y, int width, int height, boolean fill) throws Exception {
        resolved(app.call("Camera", "startPreview", json("x", x, "y", y, "width", width, "height", height, "fill", fill)));
        // 100 ms of simulated time lets the camera open and the preview start before the fragment
        // is inspected.
        passTime(app, 100);
        return commands().fragment;
    }

    @Test
    public void startPreviewOpensTheCameraAndASecondStartMovesIt() throws Exception {
        CameraPreviewFragment fragment = start(10, 20, 320, 240, true);
        Camera camera = fragment.preview.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back camera is expected to get a display orientation of 90 in the test's default
        // display setup.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        FrameLayout frame = fragment.rootView.findViewById(de.telvito.tislog.mobile.vehicleCheck.R.id.frame_container);
        float density = app.activity.getResources().getDisplayMetrics().density;
        // Position and size are given in density-independent units, multiplied by density and
        // truncated; with density 1.5, 320 would become 480 and 20 would become 30.
        assertEquals((int) (320 * density), frame.getLayoutParams().width);
        assertEquals((int) (20 * density), ((FrameLayout.LayoutParams) frame.getLayoutParams()).topMargin);

        // A second startPreview reuses the same fragment and only updates its layout and fill.
        assertEquals(fragment, start(0, 50, 200, 100, false));
        assertEquals((int) (100 * density), frame.getLayoutParams().height);
        assertEquals((int) (50 * density), ((FrameLayout.LayoutParams) frame.getLayoutParams()).topMargin);
        // cover follows the fill flag of the latest start, which is false here.
        assertFalse(fragment.cover);
    }

    @Test
    public void hideShowAndStopPreview() throws Exception {
        CameraPreviewFragment fragment = start(0, 0, 320, 240, false);
        Camera camera = fragment.preview.camera;
        CameraTestSupport.hideShowAndStop(app, fragment);
        // Stopping releases the camera itself, not just the preview.
        assertTrue(shadowOf(camera).isReleased());
        // Once stopped, every call that needs an open camera is rejected with the same message.
        for (String method : new String[] {"hidePreview", "showPreview", "takePicture", "zoomIn", "zoomOut"}) {
            assertError("Camera not started", app.call("Camera", method, null));
        }
    }

    @Test
    public void takePictureFocusesThenAnswersWithThePicture() throws Exception {
        Camera camera = start(0, 0, 320, 240, false).preview.camera;
        String call = app.post("Camera", "takePicture", null);
        app.idle();
        // takePicture first switches the focus mode to auto and waits for the autofocus callback;
        // until the callback comes there is no answer.
        assertEquals("auto", camera.getParameters().getFocusMode());
        assertTrue(app.answers(call).isEmpty());
        // Reporting focus success lets the capture go on, and the shadow camera delivers a JPEG.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        JSONObject answer = app.await(call);
        resolved(answer);
        assertTrue(answer.getJSONObject("data").getString("image").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void takePictureGoesOnWithoutFocusAfterFiveSeconds() throws Exception {
        start(0, 0, 320, 240, false);
        String call = app.post("Camera", "takePicture", null);
        // At 4900 ms the wait for focus is still running; another 200 ms passes 5000 ms, and the
        // capture goes on without focus.
        passTime(app, 4900);
        assertTrue(app.answers(call).isEmpty());
        passTime(app, 200);
        resolved(app.await(call));
    }

    @Test
    @Config(shadows = SlowCamera.class)
    public void takePictureTimesOutAndALatePictureAnswersNothing() throws Exception {
        Camera camera = start(0, 0, 320, 240, false).preview.camera;
        String call = app.post("Camera", "takePicture", null);
        app.idle();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Focus succeeded but SlowCamera holds the picture back, so after 10000 ms the call ends
        // in the timeout rejection.
        passTime(app, 10000);
        assertError("TakePicture timed out", app.await(call));
        // The late picture arrives after the call was already answered; the answer count stays at
        // one, the timeout.
        SlowCamera.pending.onPictureTaken(new byte[0], camera);
        app.idle();
        assertEquals(1, app.answers(call).size());
    }

    @Test
    public void zoomStepsByATenthOfTheMaximumWithinItsRange() throws Exception {
        Camera.Parameters parameters = start(0, 0, 320, 240, false).preview.parameters;
        // The shadowed parameters start without zoom support, so support and a maximum of 25 are
        // set by hand.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 25);
        resolved(app.call("Camera", "zoomIn", null));
        // One step is a tenth of max-zoom: 25/10 = 2.5, which is taken as 3.
        assertEquals(3, parameters.getZoom());
        for (int i = 0; i < 10; i++) {
            resolved(app.call("Camera", "zoomIn", null));
        }
        // Ten more steps would reach 3 + 30 = 33, but the zoom is held at max-zoom 25.
        assertEquals(25, parameters.getZoom());
        for (int i = 0; i < 10; i++) {
            resolved(app.call("Camera", "zoomOut", null));
        }
        // Ten steps down from 25 would reach -5; the zoom stops at 0.
        assertEquals(0, parameters.getZoom());
    }

    @Test
    public void configureSetsTheFlashMode() throws Exception {
        Camera.Parameters parameters = start(0, 0, 320, 240, false).preview.parameters;
        // Without a flashMode, the preview starts in auto.
        assertEquals("auto", parameters.getFlashMode());
        // Configuring again while the preview runs applies the flash mode to the live parameters.
        resolved(app.call("Camera", "configure", json("api", "v19", "flashMode", "on")));
        assertEquals("on", parameters.getFlashMode());
        resolved(app.call("Camera", "configure", json("api", "v19", "flashMode", "off")));
        assertEquals("off", parameters.getFlashMode());
        // Torch is not among this camera's flash modes: the mode stays
        resolved(app.call("Camera", "configure", json("api", "v19", "flashMode", "torch")));
        assertEquals("off", parameters.getFlashMode());
    }
}
