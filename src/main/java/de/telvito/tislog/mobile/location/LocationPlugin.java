package de.telvito.tislog.mobile.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.telvito.tislog.mobile.util.PluginRef;
import de.telvito.tislog.mobile.util.AppStatics;

@CapacitorPlugin(name = "Location")
public class LocationPlugin extends Plugin {

    public LocationMonitor monitor;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Provider state returned by getState.
     */
    public LocationSnapshot snapshot = LocationSnapshot.EMPTY;

    /**
     * Creates the monitor and sets pluginRef. Locations and snapshots are only published while
     * pluginRef is set, and are dropped while it is null.
     */
    @Override
    public final void load() {
        monitor = new LocationMonitor(getActivity());
        monitor.pluginRef = new PluginRef(this);
    }

    /**
     * Releases GPS, sensor and the time tick receiver (see LocationMonitor.stop). The receiver is
     * released even when the monitor is already stopped.
     */
    @Override
    public final void handleOnDestroy() {
        monitor.stop();
    }

    @Override
    public final void handleOnPause() {
        // Tell the monitor we are in the foreground.
        monitor.foreground = true;

        // Running monitoring is suspended while in the foreground
        if (monitor.state == LocationMonitor.STATE_MONITORING || monitor.state == LocationMonitor.STATE_POWER_SAVING_MONITORING || monitor.state == 5) {
            // Both the GPS request and the accelerometer are released. handleOnResume() resumes from state 6
            // with plain GPS monitoring, so power saving starts collecting its stable box again
            // from scratch.
            monitor.state = LocationMonitor.STATE_FOREGROUND_MONITORING;
            monitor.stopGpsMonitoring();
            monitor.stopSensor();
        }
    }

    @Override
    public final void handleOnResume() {
        // Tell the monitor we are in the background.
        monitor.foreground = false;

        // If start was waiting for the location permission and the permission is granted now,
        // we try again to start the monitoring.
        if (monitor.state == LocationMonitor.STATE_WAITING &&
            monitor.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (monitor.foreground) {
                monitor.state = LocationMonitor.STATE_FOREGROUND_MONITORING;
            } else {
                monitor.state = LocationMonitor.STATE_MONITORING;
                monitor.startGpsMonitoring();
            }

        } else if (monitor.state == LocationMonitor.STATE_FOREGROUND_MONITORING) {
            // Resuming always goes to state 3, even if power saving was running when suspended.
            monitor.state = LocationMonitor.STATE_MONITORING;
            monitor.startGpsMonitoring();
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        // All three calls pass a PluginAction and mainHandler; the number selects getState (0),
        // start (1) or stop (2).
        AppStatics.runOn(call, mainHandler, new PluginAction(this, call, 1));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new PluginAction(this, call, 2));
    }

    @PluginMethod
    public void getState(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new PluginAction(this, call, 0));
    }
}
