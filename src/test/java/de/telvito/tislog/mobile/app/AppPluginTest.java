/*
 * Tests the methods of the "App" plugin as the page calls them through TestApp. Each test starts
 * the activity, calls a method, and checks both the answer and the Android side effect through
 * Robolectric shadows. Some calls wait on something outside the bridge: a permission request, the
 * settings screen, or the temporary WebView that reads the legacy storage. Those are posted and
 * idled, the outside step is played by hand, and only then is the answer awaited. resolved and
 * json from TestApp unwrap answers and build options.
 */
package de.telvito.tislog.mobile.app;

import static de.telvito.tislog.mobile.TestApp.json;
import static de.telvito.tislog.mobile.TestApp.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;

import de.telvito.tislog.mobile.ExitTrap;
import de.telvito.tislog.mobile.RecordingWebView;
import de.telvito.tislog.mobile.TestApp;
import pl.com.salsoft.sqlitestudioremote.RemoteDebugging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {

    @Test
    public void terminateEndsTheApp() {
        TestApp app = TestApp.start();
        // terminate runs inside ExitTrap.run; the status it returns must be 0 and the activity
        // must be finishing.
        Integer status = ExitTrap.run(() -> app.call("App", "terminate", null));
        assertEquals(Integer.valueOf(0), status);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void getVersionTellsThePackage() throws Exception {
        // Name and version come from the package under test.
        JSONObject data = TestApp.start().call("App", "getVersion", null).getJSONObject("data");
        assertEquals("de.telvito.tislog.mobile.vehicleCheck", data.getString("name"));
        assertEquals("1.06.01", data.getString("version"));
    }

    @Test
    public void simulateTouchTapsThePageAtTheScaledPoint() throws Exception {
        TestApp app = TestApp.start();
        List<MotionEvent> events = new ArrayList<>();
        // Each event is copied with obtain, because the dispatched event may be recycled after the
        // listener returns.
        app.bridge().getWebView().setOnTouchListener((view, event) -> events.add(MotionEvent.obtain(event)));
        resolved(app.call("App", "simulateTouch", json("x", 10, "y", 20)));

        // Coordinates are in page units and scaled by density: at density 2, x 10 and y 20 become
        // 20 and 40.
        float density = app.activity.getResources().getDisplayMetrics().density;
        // Exactly one down and one up event, in that order.
        assertEquals(2, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, events.get(1).getAction());
        assertEquals(10 * density, events.get(1).getX(), 0.01);
        assertEquals(20 * density, events.get(1).getY(), 0.01);
    }

    @Test
    public void simulateTouchWithoutCoordinatesIsRejected() throws Exception {
        JSONObject answer = TestApp.start().call("App", "simulateTouch", json("x", 1));
        assertFalse(answer.getBoolean("success"));
        // The rejection carries org.json's message for the missing key.
        assertEquals("No value for y", answer.getJSONObject("error").getString("message"));
    }

    /** The temporary WebView of the legacy storage, once its page finished loading. */
    private static RecordingWebView finishLegacyPage() {
        // The last WebView that loaded data is the temporary one this call created; onPageFinished
        // is invoked by hand because nothing loads under Robolectric.
        RecordingWebView storage = RecordingWebView.dataLoaded.get(RecordingWebView.dataLoaded.size() - 1);
        storage.getWebViewClient().onPageFinished(storage.view, "file:///android_asset/www/index.html");
        return storage;
    }

    @Test
    public void getLegacyLocalStorageReadsTheOldPageStorage() throws Exception {
        TestApp app = TestApp.start();
        String callbackId = app.post("App", "getLegacyLocalStorage", null);
        app.idle();
        RecordingWebView storage = finishLegacyPage();
        assertTrue(storage.getLastEvaluatedJavascript().contains("localStorage.getItem"));
        // Feeds the script's result as the JavaScript callback would deliver it.
        storage.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"token\":\"abc\"}");

        JSONObject answer = app.await(callbackId);
        assertEquals("abc", answer.getJSONObject("data").getString("token"));
    }

    @Test
    public void clearLegacyLocalStorageClearsTheOldPageStorage() throws Exception {
        TestApp app = TestApp.start();
        String callbackId = app.post("App", "clearLegacyLocalStorage", null);
        app.idle();
        RecordingWebView storage = finishLegacyPage();
        assertEquals("localStorage.clear()", storage.getLastEvaluatedJavascript());
        storage.getLastEvaluatedJavascriptCallback().onReceiveValue("null");

        resolved(app.await(callbackId));
    }

    @Test
    public void legacyLocalStorageFailsWhenThePageNeverLoads() throws Exception {
        TestApp app = TestApp.start();
        String callbackId = app.post("App", "getLegacyLocalStorage", null);
        app.idle();
        // Ten seconds of main-looper time pass without the page finishing, which ends the call
        // with an error.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        JSONObject answer = app.await(callbackId);
        assertEquals("Failed to get legacy local storage", answer.getJSONObject("error").getString("message"));
        // A late result answers nothing more
        finishLegacyPage().getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        app.idle();
        assertEquals(1, app.answers(callbackId).size());
    }

    @Test
    public void clearUserDataClearsTheAppData() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("App", "clearUserData", null));
        // The ActivityManager shadow records that the app's user data was cleared.
        assertTrue(shadowOf((android.app.ActivityManager) app.activity.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void setDebuggingEnabledStartsAndStopsTheRemoteServer() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("App", "setDebuggingEnabled", json("enabled", true)));
        RemoteDebugging remote = RemoteDebugging.instance;
        assertTrue(remote.started);
        // The thread is kept so the test can check that it ended after disabling.
        Thread server = remote.serverThread;
        assertTrue(server.isAlive());

        resolved(app.call("App", "setDebuggingEnabled", json("enabled", false)));
        assertFalse(remote.started);
        assertFalse(server.isAlive());
    }

    @Test
    public void getIntoForegroundStartsTheActivityInANewTask() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("App", "getIntoForeground", null));
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(MobiApp.class.getName(), started.getComponent().getClassName());
        // The new-task flag must be set among the intent's flags.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void goToBackgroundMovesTheTaskBack() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("App", "goToBackground", null));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void checkPermissionsTellsEachAlias() throws Exception {
        TestApp app = TestApp.start();
        // Only the camera is granted, so every other alias reports prompt.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject states = app.call("App", "checkPermissions", null).getJSONObject("data");
        assertEquals("granted", states.getString("camera"));
        assertEquals("prompt", states.getString("location"));
        // API 35 has a notification permission; the overlay is not allowed yet
        assertEquals("prompt", states.getString("notification"));
        assertEquals("prompt", states.getString("overlay"));
    }

    @Test
    public void requestPermissionsAsksTheUserAndAnswersWithTheNewStates() throws Exception {
        TestApp app = TestApp.start();
        // The microphone alias is requested as RECORD_AUDIO.
        String callbackId = app.post("App", "requestPermissions", json("permissions", new JSONArray().put("microphone")));
        app.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The grant comes before the result, because the answer reads the current states rather
        // than the result array.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", app.await(callbackId).getJSONObject("data").getString("microphone"));
    }

    @Test
    public void requestPermissionsAlreadyGrantedAnswersAtOnce() throws Exception {
        TestApp app = TestApp.start();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject answer = app.call("App", "requestPermissions", json("permissions", new JSONArray().put("camera")));
        assertEquals("granted", answer.getJSONObject("data").getString("camera"));
    }

    @Test
    public void requestPermissionsOfAnUnknownAliasIsRejected() throws Exception {
        JSONObject answer = TestApp.start().call("App", "requestPermissions", json("permissions", new JSONArray().put("teleport")));
        assertFalse(answer.getBoolean("success"));
    }

    @Test
    public void overlayPermissionGoesThroughTheSettingsScreen() throws Exception {
        TestApp app = TestApp.start();
        String callbackId = app.post("App", "requestPermissions", json("permissions", new JSONArray().put("overlay")));
        app.idle();
        // The overlay alias opens the settings screen for this package instead of the permission
        // dialog.
        Intent settings = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:de.telvito.tislog.mobile.vehicleCheck", settings.getDataString());
        // No answer is sent until the settings screen returns.
        assertTrue(app.answers(callbackId).isEmpty());

        // RESULT_OK alone grants nothing, so overlay still answers prompt.
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_OK, null);
        JSONObject states = app.await(callbackId).getJSONObject("data");
        assertEquals("prompt", states.getString("overlay"));
    }

    @Test
    public void backButtonStaysInTheAppAndTellsThePage() throws Exception {
        TestApp app = TestApp.start();
        String callbackId = app.listen("App", "backButton");
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        app.idle();
        assertFalse(app.activity.isFinishing());
        // On the start page the WebView has no history, so the event reports canGoBack false while
        // the activity stays open.
        assertFalse(app.answers(callbackId).get(0).getJSONObject("data").getBoolean("canGoBack"));
    }
}
