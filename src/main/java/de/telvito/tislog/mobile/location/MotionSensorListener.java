package de.telvito.tislog.mobile.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

/**
 * Listens to the accelerometer while the LocationMonitor is in power saving mode and switches
 * back to GPS monitoring when a movement is detected.
 */
public final class MotionSensorListener implements SensorEventListener {

    public final LocationMonitor monitor;

    public MotionSensorListener(LocationMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Handles accelerometer events to notice sudden movements, so the GPS does not need to be
     * polled while the device is not moving.
     *
     * @param event The sensor event that triggered the interrupt
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Samples are ignored outside state 4, so a late event after switching back to state 3
        // changes nothing.
        if (monitor.state != LocationMonitor.STATE_POWER_SAVING_MONITORING) {
            return;
        }

        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        final long now = SystemClock.elapsedRealtime();

        // Initialize the sensor data
        if (monitor.lastSensorTime < 1) {
            // A lastSensorTime below 1 means there is no baseline yet. handleLocation sets it to 0
            // when it takes the accelerometer, so the first sample of a session only records the
            // baseline.
            monitor.lastSensorTime = now;
            monitor.lastAccelX = x; monitor.lastAccelY = y; monitor.lastAccelZ = z;
            return;
        }

        // Samples 100 ms or less apart keep the old baseline, so the next evaluated change covers
        // the whole gap.
        final long diffTime = now - monitor.lastSensorTime;

        // Only evaluate samples that are more than 100 ms apart
        if (diffTime > 100) {
            // Uses the sum of the three axes, not each axis, so opposite changes on two axes
            // cancel out.
            final float deltaAccel =
                    Math.abs(x + y + z - monitor.lastAccelX - monitor.lastAccelY - monitor.lastAccelZ);
            // Example: a change of 0.6 over 120 ms gives 0.6 / 120 * 10000 = 50, which is not
            // above 50. A change of 1.2 over 200 ms gives 60 and counts as movement.
            final float rateOfChange = deltaAccel / diffTime * 10000.0f;
            if (rateOfChange > 50.0f) {
                // user started moving -> we stop waiting for movements and poll GPS
                ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onSensorChanged", "Switching state to GPS_MONITORING");
                monitor.state = LocationMonitor.STATE_MONITORING;
                // GPS is stopped before it is started, so the old request is replaced by one
                // without the ten-minute interval, which state 3 now selects.
                monitor.stopSensor(); monitor.stopGpsMonitoring(); monitor.startGpsMonitoring();
            }

            // Adjust to new values
            monitor.lastSensorTime = now;
            monitor.lastAccelX = x;
            monitor.lastAccelY = y;
            monitor.lastAccelZ = z;
        }
    }

    /**
     * Not needed for accelerometer sensor but we need to implement this anyway.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }
}
