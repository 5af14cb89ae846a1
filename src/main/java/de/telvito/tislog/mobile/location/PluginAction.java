package de.telvito.tislog.mobile.location;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.util.ThrowingTask;

/**
 * Runs one of the plugin calls: 0 = getState, 1 = start, any other value = stop.
 */

public final class PluginAction implements ThrowingTask {

    public final int action;

    public final LocationPlugin plugin;
    public final PluginCall call;

    public PluginAction(LocationPlugin plugin, PluginCall call, int action) {
        this.action = action;

        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void execute() {
        // Start reaches call.resolve() in every state, even when it only waits for the permission or is
        // suspended.
        switch (action) {

            case 0:
                // Reads plugin.snapshot, which is EMPTY until it is replaced; it does not query
                // the provider.
                call.resolve(plugin.snapshot.toJsObject());
                break;

            // start the monitoring
            case 1:

                // A missing option means power saving is off.
                boolean powerSavingEnabled = this.call.getData().optBoolean(
                        "powerSavingEnabled", false
                );

                // In state 6 a start only updates powerSaving and the receiver; handleOnResume() later resumes
                // monitoring with the new setting.
                final LocationMonitor monitor = plugin.monitor;
                ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "start", "GPS starting; powerSavingEnabled=" + powerSavingEnabled);

                // Registered even if the start only waits for the permission; stop() releases it
                // in every state.
                if (!monitor.receiverRegistered) {
                    // register receiver for the time tick
                    final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                    monitor.context.registerReceiver(monitor.timeTickReceiver, filter);
                    monitor.receiverRegistered = true;
                }
                // set power saving mode
                monitor.powerSaving = powerSavingEnabled;
                // Nothing to do while suspended in the foreground
                if (monitor.state != LocationMonitor.STATE_FOREGROUND_MONITORING) {
                    // stop a running monitoring to start anew
                    if (monitor.state != LocationMonitor.STATE_MONITORING && monitor.state != LocationMonitor.STATE_POWER_SAVING_MONITORING) {
                        // Nothing is registered in these states, so only the state is reset.
                        monitor.state = LocationMonitor.STATE_STOPPED;
                    } else {
                        // A running session is released first, so the new one starts with a fresh
                        // interval, sensor state and box.
                        monitor.state = LocationMonitor.STATE_STOPPED;
                        monitor.stopGpsMonitoring(); monitor.stopSensor();
                    }

                    // Now set the correct state according to the permission
                    if (monitor.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // handleOnResume() retries from this state once the permission is granted.
                        monitor.state = LocationMonitor.STATE_WAITING;
                    } else {
                        // permission are there, now we check if we are in the foreground
                        if (monitor.foreground) {
                            // Monitoring starts later from handleOnResume().
                            monitor.state = LocationMonitor.STATE_FOREGROUND_MONITORING;
                        } else {
                            monitor.state = LocationMonitor.STATE_MONITORING;
                            monitor.startGpsMonitoring();
                        }
                    }
                }
                call.resolve();
                break;

            // stop all running services
            default:
                plugin.monitor.stop();
                call.resolve();
                break;
        }
    }
}
