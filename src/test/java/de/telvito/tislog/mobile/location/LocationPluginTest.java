/*
 * Tests the Location plugin against Robolectric's shadow LocationManager. Start must register a
 * GPS listener and send the provider state, and a simulated fix must come back as a location
 * event. Stop, pause and resume must release or re-request GPS. The tests read LocationMonitor
 * fields (state, powerSaving, receiverRegistered, monitorStart) directly, so these must stay
 * reachable from the package. Permission is granted on the application shadow before
 * TestApp.start, except in the test about waiting for it. Time is moved with ShadowSystemClock,
 * and TIME_TICK broadcasts drive the restart check.
 */
package de.telvito.tislog.mobile.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import de.telvito.tislog.mobile.TestApp;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The tests grant permission, feed fixes and inspect listeners on the shadows of these
     * objects, so the plugin's requests are only visible if it uses this same LocationManager.
     */
    private final LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);

    private TestApp startWithPermission() {
        // Permission must be granted before start; otherwise start only waits, as
        // startWithoutPermissionWaitsForItUntilResumed shows.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return TestApp.start();
    }

    private static LocationMonitor monitor(TestApp app) {
        // Reaches into the plugin instance the bridge holds under "Location"; the cast fails if
        // that name maps to another class.
        return ((LocationPlugin) app.bridge().getPlugin("Location").getInstance()).monitor;
    }

    private boolean gpsRequested() {
        // GPS counts as requested while at least one listener is registered for GPS_PROVIDER, and
        // as released once that list is empty.
        return !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void getStateIsUnknownBeforeStart() throws Exception {
        // Before start every state is "unknown" and timeToFirstFix is -1, so -1 marks an unknown
        // first-fix time.
        JSONObject data = TestApp.start().call("Location", "getState", null).getJSONObject("data");
        assertEquals("unknown", data.getString("providerState"));
        assertEquals("unknown", data.getString("enabledState"));
        assertEquals("unknown", data.getString("activityState"));
        assertEquals(-1, data.getInt("timeToFirstFix"));
    }

    @Test
    public void startRequestsGpsAndSendsTheProviderState() throws Exception {
        TestApp app = startWithPermission();
        String listener = app.listen("Location", "state");
        // The powerSavingEnabled option must reach the monitor, which is checked through its
        // powerSaving field below.
        assertTrue(app.call("Location", "start", new JSONObject().put("powerSavingEnabled", true)).getBoolean("success"));
        app.idle();
        assertTrue(gpsRequested());
        assertTrue(monitor(app).powerSaving);

        List<JSONObject> states = app.answers(listener);
        // Only the last state event is checked, because more than one may be sent while the
        // monitor starts; their count is not fixed.
        JSONObject last = states.get(states.size() - 1).getJSONObject("data");
        assertEquals("available", last.getString("providerState"));
        assertEquals("enabled", last.getString("enabledState"));
        // getState must return exactly the last sent state; the comparison is done on JSON
        // strings, so keys and values must match.
        assertEquals(last.toString(), app.call("Location", "getState", null).getJSONObject("data").toString());

        // A first fix after 1200 ms must be reported by getState as timeToFirstFix 1200.
        shadowOf(locationManager).simulateGnssStatusFirstFix(1200);
        app.idle();
        assertEquals(1200, app.call("Location", "getState", null).getJSONObject("data").getInt("timeToFirstFix"));
    }

    @Test
    public void aGpsFixIsSentAsLocation() throws Exception {
        TestApp app = startWithPermission();
        String listener = app.listen("Location", "location");
        app.call("Location", "start", null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(4f);
        // Both the wall time and the elapsed time are taken from now, and with them the fix is
        // expected to be marked live. No altitude is set, so the key must be absent rather than
        // zero.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        app.idle();

        JSONObject data = app.answers(listener).get(0).getJSONObject("data");
        assertEquals(52.52, data.getDouble("latitude"), 1e-9);
        assertEquals(13.40, data.getDouble("longitude"), 1e-9);
        assertEquals(4.0, data.getDouble("accuracy"), 1e-6);
        assertTrue(data.getBoolean("live"));
        assertFalse(data.has("altitude"));
    }

    @Test
    public void stopReleasesGps() throws Exception {
        TestApp app = startWithPermission();
        app.call("Location", "start", null);
        assertTrue(gpsRequested());
        assertTrue(app.call("Location", "stop", null).getBoolean("success"));
        assertFalse(gpsRequested());
        // Stop must also unregister the monitor's broadcast receiver, not only the GPS listener.
        assertFalse(monitor(app).receiverRegistered);
    }

    @Test
    public void startWithoutPermissionWaitsForItUntilResumed() throws Exception {
        TestApp app = TestApp.start();
        assertTrue(app.call("Location", "start", null).getBoolean("success"));
        // Without permission, start still resolves with success, but the monitor stays in
        // STATE_WAITING and registers no GPS listener.
        assertEquals(LocationMonitor.STATE_WAITING, monitor(app).state);
        assertFalse(gpsRequested());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting alone is not expected to change anything; pause followed by resume is what
        // makes the monitor check the permission again and start GPS.
        app.controller.pause().resume();
        assertEquals(LocationMonitor.STATE_MONITORING, monitor(app).state);
        assertTrue(gpsRequested());
    }

    @Test
    public void pauseSuspendsGpsAndResumeRestartsIt() throws Exception {
        TestApp app = startWithPermission();
        app.call("Location", "start", null);
        // Pausing moves the monitor to STATE_FOREGROUND_MONITORING and removes the GPS listener;
        // resuming returns it to STATE_MONITORING with GPS requested again.
        app.controller.pause();
        assertEquals(LocationMonitor.STATE_FOREGROUND_MONITORING, monitor(app).state);
        assertFalse(gpsRequested());
        app.controller.resume();
        assertEquals(LocationMonitor.STATE_MONITORING, monitor(app).state);
        assertTrue(gpsRequested());
    }

    @Test
    public void theTimeTickRestartsGpsWithoutAFixForFiveMinutes() throws Exception {
        TestApp app = startWithPermission();
        app.call("Location", "start", null);
        // monitorStart records when GPS was last started, so a restart shows as a larger value.
        long started = monitor(app).monitorStart;

        // With no fix after 4 minutes, a tick must leave monitorStart unchanged; after 2 more
        // minutes (6 in all, past five), a tick must restart GPS.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        application.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.idle();
        assertEquals(started, monitor(app).monitorStart);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        application.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.idle();
        assertTrue(monitor(app).monitorStart > started);
        assertTrue(gpsRequested());
    }
}
