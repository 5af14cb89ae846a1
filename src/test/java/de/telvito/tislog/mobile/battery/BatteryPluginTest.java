/*
 * Feeds the Battery plugin with sticky ACTION_BATTERY_CHANGED broadcasts and checks both what it
 * answers and what it sends. getState turns the raw extras into a percentage, words for status,
 * plug and health, degrees and volts. The state listener receives every change, but only a level
 * change is also reported as a "Battery state changed" text through TestApp. A time tick with
 * nothing new sends nothing.
 */
package de.telvito.tislog.mobile.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import de.telvito.tislog.mobile.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryPluginTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /** A battery broadcast as the system sends it; it stays the sticky one. */
    private void battery(int level, int temperature) {
        // Scale is fixed at 50, so a level of 37 reads as 74 percent and 20 as 40. Temperature
        // comes in tenths of a degree (315 → 31.5) and voltage in millivolts (4123 → 4.123).
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123));
    }

    private static long reported() {
        // reportTexts() is static, so tests compare against a count taken just before their change
        // rather than against zero.
        return TestApp.reportTexts().stream().filter("Battery state changed"::equals).count();
    }

    @Test
    public void getStateTellsTheLastBatteryBroadcast() throws Exception {
        // The broadcast is sent before start, so getState already has a last state without any
        // further broadcast.
        battery(37, 315);
        JSONObject data = TestApp.start().call("Battery", "getState", null).getJSONObject("data");
        assertTrue(data.getBoolean("present"));
        assertEquals(74, data.getInt("level"));
        assertEquals("charging", data.getString("status"));
        assertEquals("ac", data.getString("plugged"));
        assertEquals("good", data.getString("health"));
        assertEquals(31.5, data.getDouble("temperature"), 0.001);
        assertEquals(4.123, data.getDouble("voltage"), 0.001);
    }

    @Test
    public void aChangedLevelIsSentAndReported() throws Exception {
        battery(37, 315);
        TestApp app = TestApp.start();
        String listener = app.listen("Battery", "state");
        long before = reported();
        // The new level, 20 of 50, is sent as 40 and counted as exactly one more report.
        battery(20, 315);
        app.idle();
        assertEquals(1, app.answers(listener).size());
        assertEquals(40, app.answers(listener).get(0).getJSONObject("data").getInt("level"));
        assertEquals(before + 1, reported());
    }

    @Test
    public void aTemperatureChangeAloneIsSentButNotReported() throws Exception {
        battery(37, 315);
        TestApp app = TestApp.start();
        String listener = app.listen("Battery", "state");
        long before = reported();
        // Only the temperature moves, from 315 to 320 tenths: the listener gets 32.0, but the
        // report count stays the same.
        battery(37, 320);
        app.idle();
        assertEquals(32.0, app.answers(listener).get(0).getJSONObject("data").getDouble("temperature"), 0.001);
        assertEquals(before, reported());
    }

    @Test
    public void anUnchangedBatterySendsNothingOnTheTimeTick() {
        battery(37, 315);
        TestApp app = TestApp.start();
        String listener = app.listen("Battery", "state");
        // The tick arrives, and then the same values are broadcast again; neither one produces a
        // state event. getState still holds real values, so no field reads unknown.
        application.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        battery(37, 315);
        app.idle();
        assertTrue(app.answers(listener).isEmpty());
        assertFalse(app.call("Battery", "getState", null).toString().contains("unknown"));
    }
}
