/*
 * Turns events from the old GPS status API into changes of the shared LocationMonitor fields
 * timeToFirstFix and activityState, and publishes each change through the monitor's
 * dispatchSnapshot. A first fix reads its time from the location manager's GpsStatus, so reading
 * that status must be permitted. Started and stopped events publish only on a real transition, so
 * repeated events cause no duplicate snapshots.
 */
package de.telvito.tislog.mobile.location;

import android.location.GpsStatus;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

/**
 * Listener for the old GPS status API. This one reports the time to the first fix through
 * the GpsStatus of the location manager.
 */
public final class GpsStatusListener implements GpsStatus.Listener {

    public final LocationMonitor monitor;

    public GpsStatusListener(LocationMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Handles the started, stopped and first fix events.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        // Any other event value, such as a satellite status update, matches no case and has no
        // effect.
        switch (event) {

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                GpsStatus gpsStatus;
                try {
                    // Get time to fix:
                    gpsStatus = monitor.locationManager.getGpsStatus(null);
                } catch (SecurityException ex) {
                    // The event is dropped, so timeToFirstFix keeps its old value and no snapshot
                    // is published.
                    return; // not authorized
                }

                monitor.timeToFirstFix = gpsStatus.getTimeToFirstFix();
                ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onGpsStatusChanged", "GPS got first fix: " + monitor.timeToFirstFix);

                monitor.dispatchSnapshot();
                break;

            case GpsStatus.GPS_EVENT_STARTED:
                // Two started events in a row publish only once: the second one finds the state
                // already STARTED.
                if (monitor.activityState != ActivityState.STARTED) {
                    ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onGpsStatusChanged", "GPS started");
                    monitor.activityState = ActivityState.STARTED;
                    monitor.dispatchSnapshot();
                }
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                if (monitor.activityState != ActivityState.STOPPED) {
                    ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onGpsStatusChanged", "GPS stopped");
                    monitor.activityState = ActivityState.STOPPED;
                    monitor.dispatchSnapshot();
                }
                break;
        }
    }


}
