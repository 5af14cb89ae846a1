/*
 * Immutable snapshot of one battery broadcast. It turns raw BatteryManager extras into a
 * percentage, enums, temperature and voltage, and uses -1 for any number the intent did not carry.
 * BatteryPlugin compares snapshots with equals to decide whether to notify, and toJSObject turns a
 * snapshot into the payload for listeners and reports.
 */
package de.telvito.tislog.mobile.battery;

import android.content.Intent;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;

import java.util.Objects;

public final class BatteryState {
    /**
     * Shared instance meaning no reading has been taken; BatteryPlugin starts from it.
     */
    public static final BatteryState DEFAULT = new BatteryState();

    public final boolean present;
    public final int level;

    public final ChargeStatus status;
    public final PowerSource plugged;
    public final BatteryHealth health;

    public final double temperature;
    public final double voltage;

    /**
     * Every field set to its unknown value: absent, -1 numbers, UNKNOWN enums.
     */
    public BatteryState()
    {
        present = false;
        level = -1;

        status = ChargeStatus.UNKNOWN;
        plugged = PowerSource.UNKNOWN;
        health = BatteryHealth.UNKNOWN;

        temperature = -1;
        voltage = -1;
    }

    public BatteryState(Intent intent)
    {
        present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying before the integer division keeps precision: raw 45 of scale 50 gives 4500 /
        // 50 = 90, and 37 of 41 gives 3700 / 41 = 90, truncated from 90.24. If either extra is
        // missing, level stays -1.
        this.level = (rawLevel != -1 && scale != -1)
                ? (100 * rawLevel) / scale
                : -1;

        int rawStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Any status code not listed, including the -1 default for a missing extra, becomes
        // UNKNOWN.
        status =  (rawStatus == BatteryManager.BATTERY_STATUS_CHARGING)   ? ChargeStatus.CHARGING
                : (rawStatus == BatteryManager.BATTERY_STATUS_DISCHARGING)? ChargeStatus.DISCHARGING
                : (rawStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING)? ChargeStatus.NOT_CHARGING
                : (rawStatus == BatteryManager.BATTERY_STATUS_FULL)       ? ChargeStatus.FULL
                : ChargeStatus.UNKNOWN;

        int rawPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // A literal 0 means not plugged in. Any other value, including the -1 default, becomes
        // UNKNOWN.
        plugged =  (rawPlugged == 0)                              ? PowerSource.NOT_PLUGGED
                : (rawPlugged == BatteryManager.BATTERY_PLUGGED_AC)      ? PowerSource.AC
                : (rawPlugged == BatteryManager.BATTERY_PLUGGED_USB)     ? PowerSource.USB
                : (rawPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)? PowerSource.WIRELESS
                : PowerSource.UNKNOWN;

        int rawHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        // Any health code not listed, including -1 for a missing extra, becomes UNKNOWN.
        health =  (rawHealth == BatteryManager.BATTERY_HEALTH_GOOD)                 ? BatteryHealth.GOOD
                : (rawHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT)           ? BatteryHealth.OVERHEAT
                : (rawHealth == BatteryManager.BATTERY_HEALTH_DEAD)               ? BatteryHealth.DEAD
                : (rawHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)       ? BatteryHealth.OVER_VOLTAGE
                : (rawHealth == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)? BatteryHealth.UNSPECIFIED_FAILURE
                : (rawHealth == BatteryManager.BATTERY_HEALTH_COLD)              ? BatteryHealth.COLD
                : BatteryHealth.UNKNOWN;

        int rawTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        // Dividing by the double 10. gives a fractional result, so 315 becomes 31.5. A missing
        // extra stays -1 instead of becoming -0.1.
        this.temperature = rawTemperature != -1
                ? rawTemperature / 10.
                : -1;

        int rawVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Divided by 1000. as a double, so 4200 becomes 4.2. A missing extra stays -1.
        this.voltage = rawVoltage != -1
                ? rawVoltage / 1000.
                : -1;
    }

    /**
     * Builds the object sent to listeners and reports. Enums go out as their labels, so JavaScript
     * sees strings such as "charging" and "usb".
     */
    public final JSObject toJSObject()
    {
        JSObject state = new JSObject();
        state.put("present", present);
        state.put("level", level);

        state.put("status", status.label);
        state.put("plugged", plugged.label);
        state.put("health", health.label);

        state.put("temperature", temperature);
        state.put("voltage", voltage);

        return state;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so only another BatteryState can be equal.
        if (o == null || BatteryState.class != o.getClass()) return false;

        BatteryState that = (BatteryState) o;
        // Double.compare matches -1 with -1 and treats any difference, even 31.5 against 31.6, as
        // a change.
        return present == that.present
                && level == that.level
                && Double.compare(that.temperature, temperature) == 0
                && Double.compare(that.voltage, voltage) == 0
                && status == that.status
                && plugged == that.plugged
                && health == that.health;
    }

    @Override
    public final int hashCode() {
        // Hashes the same seven fields equals compares, so equal snapshots hash equally.
        return Objects.hash(present, level, status, plugged, health, temperature, voltage);
    }
}
