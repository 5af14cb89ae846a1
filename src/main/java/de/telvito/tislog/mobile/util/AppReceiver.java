/*
 * A single BroadcastReceiver class serves several registrations. kind, fixed at construction,
 * picks the branch in onReceive and the type that owner is cast to. A kind given through the
 * general constructor that does not match the owner's type fails with a ClassCastException on the
 * first broadcast. Exceptions are caught only where a try is shown.
 */
package de.telvito.tislog.mobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.app.MobiApp;
import de.telvito.tislog.mobile.app.ShutdownTask;
import de.telvito.tislog.mobile.battery.BatteryPlugin;
import de.telvito.tislog.mobile.device.DevicePlugin;
import de.telvito.tislog.mobile.location.LocationMonitor;
import de.telvito.tislog.mobile.location.ProviderState;
import de.telvito.tislog.mobile.network.NetworkPlugin;
import de.telvito.tislog.mobile.network.phone.PhoneStateMonitor;
import de.telvito.tislog.mobile.network.wifi.WifiMonitor;
import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

import org.json.JSONObject;

/**
 * The app's broadcast receivers, by kind: 2 shutdown, 3 quit, 4 battery state, 5 device events,
 * 6 GPS watchdog, 7 network type, 8 phone state, 9 Wi-Fi state.
 */
public final class AppReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object owner;

    public AppReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * The four typed constructors tie the kind to the owner's type. Kinds 2, 3, 8 and 9 come only
     * through the general constructor.
     */
    public AppReceiver(BatteryPlugin owner) {
        this(4, owner);
    }

    public AppReceiver(DevicePlugin owner) {
        this(5, owner);
    }

    public AppReceiver(LocationMonitor owner) {
        this(6, owner);
    }

    public AppReceiver(NetworkPlugin owner) {
        this(7, owner);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kinds outside 2 to 9 match no case and do nothing.
        switch (kind) {
            case 2:
                // The device shuts down: store the queued reports
                ReportingDispatcher.log(2, "software", "android/Application", "onReceive", "Device shutdown");
                // The log call is made before ShutdownTask(1) runs on this same thread, so the
                // entry exists before that task starts.
                new ShutdownTask(1).run();
                break;
            case 3:
                // Quit request: close the activity and end the app
                ((MobiApp) owner).finishAndRemoveTask();
                new ShutdownTask(0).run();
                break;
            case 4: {
                BatteryPlugin plugin = (BatteryPlugin) owner;
                // The time tick carries no battery extras, so the last battery broadcast is read again
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    plugin.updateState(intent);
                } else {
                    // With a null receiver, registerReceiver registers nothing and returns the
                    // current sticky battery intent, or null if none has been sent.
                    Intent batteryState = plugin.getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (batteryState != null) {
                        plugin.updateState(batteryState);
                    }
                }
                break;
            }
            case 5: {
                DevicePlugin plugin = (DevicePlugin) owner;
                // Stamped with the monotonic clock for every event, known or not, before the event
                // name is chosen.
                plugin.lastEventTime = SystemClock.elapsedRealtime();
                // String.valueOf turns a null action into the text "null", which matches no branch
                // and ends in the fallback.
                String action = String.valueOf(intent.getAction());
                JSObject data = new JSObject();
                String event;
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    event = "screenOn";
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    event = "screenOff";
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    event = "userPresent";
                } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                    event = "dateChanged";
                } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                    event = "timeChanged";
                } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                    event = "timezoneChanged";
                } else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
                    event = "dockEvent";
                    // The dock state falls back to -1 when the extra is missing.
                    data.put("dockState", intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1));
                } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                    event = "powerSaveModeChanged";
                    // Read from the system at delivery time, not from the intent.
                    data.put("enabled", ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode());
                } else if ("de.telvito.tislog.mobile.phone.ACTION_CALL_DISCONNECTED".equals(action)) {
                    event = "callDisconnected";
                } else {
                    // VELOCITY2TLME and VELOCITY2TLMEPLUGIN pass their extras on
                    event = "velocity";
                    // Any other action lands here. Without extras, the event carries an empty
                    // object.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            // JSONObject.wrap turns arrays and collections into JSONArray and
                            // gives null for values it cannot wrap.
                            data.put(key, JSONObject.wrap(extras.get(key)));
                        }
                    }
                }
                plugin.notifyListeners(event, data);
                break;
            }
            case 6: {
                LocationMonitor monitor = (LocationMonitor) owner;
                // Restart an enabled GPS provider that delivered no live fix for 5 minutes
                // (15 minutes in power saving, which requests a fix every 10 minutes only)
                if ((monitor.state == 3 || monitor.state == 4) && monitor.providerState == ProviderState.ENABLED) {
                    // State 4 waits 900000 ms (15 minutes); any other qualifying state waits
                    // 300000 ms (5 minutes).
                    long limit = monitor.state == 4 ? 900000L : 300000L;
                    // Measured from the later of the monitor start and the last fix, so a fresh
                    // start is not restarted at once. For example, with start 1000000, last fix 0
                    // and now 1200000, the gap is 200000, under 300000, so nothing happens.
                    if (SystemClock.elapsedRealtime() - Math.max(monitor.monitorStart, monitor.lastLocationTime) > limit) {
                        ReportingDispatcher.log(3, "geo", "android/LocationMonitor", "onReceive", "No GPS location received; Restarting GPS provider");
                        monitor.stopGpsMonitoring();
                        monitor.startGpsMonitoring();
                    }
                }
                break;
            }
            case 7: {
                NetworkPlugin plugin = (NetworkPlugin) owner;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network;
                try {
                    // Returns null when the process is not bound to a network, and a thrown error
                    // is treated the same way.
                    network = connectivityManager.getBoundNetworkForProcess();
                } catch (Exception e) {
                    Log.e("NetworkUtil", "Failed to get bound network", e);
                    network = null;
                }
                String networkType = SystemHelpers.networkTransport(connectivityManager, network);
                // The first broadcast always notifies when plugin.networkType starts null. After
                // that, a type is stored and sent only when it differs from the last one.
                if (!networkType.equals(plugin.networkType)) {
                    plugin.networkType = networkType;
                    JSObject data = new JSObject();
                    data.put("type", networkType);
                    plugin.notifyListeners("type", data);
                }
                break;
            }
            case 8:
                // Exceptions from the refresh are logged here and not rethrown.
                try {
                    ((PhoneStateMonitor) owner).refresh();
                } catch (Exception e) {
                    Log.e("PhoneMonitor", "onReceive(): An error occurred", e);
                }
                break;
            case 9:
                // Same handling as the phone branch, for the Wi-Fi monitor.
                try {
                    ((WifiMonitor) owner).refresh();
                } catch (Exception e) {
                    Log.e("WifiMonitor", "onReceive(): An error occurred", e);
                }
                break;
        }
    }
}
