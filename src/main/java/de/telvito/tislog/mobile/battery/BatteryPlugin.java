/*
 * Capacitor plugin that keeps the latest battery reading and pushes changes to JavaScript
 * listeners. load() registers the shared receiver, built with this plugin, for battery-change and
 * time-tick broadcasts, then reads the current battery broadcast at once, so state is filled
 * before the first broadcast arrives. updateState wraps an intent in a BatteryState. If that
 * differs from the stored one, it replaces it and fires a "state" event. handleOnDestroy
 * unregisters the receiver and only logs a failure.
 */
package de.telvito.tislog.mobile.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.util.AppStatics;
import de.telvito.tislog.mobile.util.AppReceiver;
import de.telvito.tislog.mobile.util.PluginCallback;

@CapacitorPlugin(name = "Battery")
public class BatteryPlugin extends Plugin {

    public final AppReceiver receiver = new AppReceiver(this);
    /**
     * Starts as the "no reading yet" snapshot (level -1, every enum UNKNOWN), so the first real
     * reading normally differs and is both stored and sent.
     */
    public BatteryState state = BatteryState.DEFAULT;

    @Override
    public final void handleOnDestroy() {
        try {
            bridge.getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w("BatteryPlugin", "handleOnDestroy(): Failed to unregister receiver", e);
        }
    }

    @Override
    public final void load() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        bridge.getActivity().registerReceiver(receiver, filter);

        // Registering a null receiver for battery changes only returns the current sticky battery
        // intent, or null if none exists yet, without registering anything.
        Intent batteryState = bridge.getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryState != null) {
            updateState(batteryState);
        }
    }

    @PluginMethod
    public void getState(PluginCall call) {
        AppStatics.run(call, new PluginCallback(this, 5, call));
    }

    public final void updateState(Intent intent) {
        BatteryState newState = new BatteryState(intent);
        // equals also compares temperature and voltage, so a change in either still replaces the
        // state and notifies listeners, even though it is not reported.
        if (!state.equals(newState)) {
            BatteryState oldState = state;
            // Temperature and voltage changes alone are not reported
            if (!(oldState.present == newState.present
                    && oldState.level == newState.level
                    && oldState.status == newState.status
                    && oldState.plugged == newState.plugged
                    && oldState.health == newState.health)) {
                // Queued only when presence, level, status, plug or health changed, for example a
                // level drop from 81 to 80.
                ReportingDispatcher.enqueueReport(3, "monitoring", "android/BatteryPlugin", "onReceive",
                        "Battery state changed", newState.toJSObject());
            }
            state = newState;
            notifyListeners("state", newState.toJSObject());
        }
    }
}
