package de.telvito.tislog.mobile.location;

import android.location.GnssStatus;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

/**
 * GnssStatus.Callback that forwards the GNSS start, stop and first fix events to the
 * LocationMonitor it was created for.
 */
public final class GnssStatusListener extends GnssStatus.Callback {

    public final LocationMonitor monitor;

    public GnssStatusListener(LocationMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Called by the system when the first fix was obtained after a search started.
     */
    @Override
    public void onFirstFix(int ttffMillis) {
        // Every first fix is published, even with an unchanged value; start and stop publish only
        // on a change.
        monitor.timeToFirstFix = ttffMillis;
        ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onFirstFix", "GPS got first fix: " + monitor.timeToFirstFix);
        monitor.dispatchSnapshot();
    }

    /**
     * Called by the system when the GNSS provider started.
     */
    @Override
    public void onStarted() {
        // Only a change is published. startGpsMonitoring resets this to UNKNOWN, so the first
        // event after a restart is always published.
        if (monitor.activityState != ActivityState.STARTED) {
            ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onStarted", "GPS started");
            monitor.activityState = ActivityState.STARTED;
            monitor.dispatchSnapshot();
        }
    }

    /**
     * Called by the system when the GNSS provider stopped.
     */
    @Override
    public void onStopped() {
        if (monitor.activityState != ActivityState.STOPPED) {
            ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onStopped", "GPS stopped");
            monitor.activityState = ActivityState.STOPPED;
            monitor.dispatchSnapshot();
        }
    }

    /**
     * Satellite status is not used.
     */
    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
    }
}
