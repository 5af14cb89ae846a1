/*
 * Answers one Capacitor plugin call with network information read from the owning NetworkPlugin.
 * The kind given at construction picks the payload: the stored transport type, the Wi-Fi monitor's
 * state and signal, or the phone monitor's state and signal level. execute builds a JSObject and
 * resolves the call with it.
 */
package de.telvito.tislog.mobile.network;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.network.phone.SignalLevel;
import de.telvito.tislog.mobile.network.wifi.WifiSignal;
import de.telvito.tislog.mobile.util.ThrowingTask;

public final class NetworkInfoCallback implements ThrowingTask {

    // 0 = network type, 1 = Wi-Fi state, anything else = phone state
    public final int kind;
    public final NetworkPlugin plugin;
    public final PluginCall call;

    public NetworkInfoCallback(final NetworkPlugin plugin, final PluginCall call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void execute() {
        switch (kind) {
            case 1: {
                final JSObject json = new JSObject();
                json.put("state", plugin.wifiMonitor.state.toPluginData());
                final WifiSignal signal = plugin.wifiMonitor.signal;
                {
                    final JSObject signalJson = new JSObject();
                    // The Wi-Fi signal reports both level and speed, while the phone branch below
                    // reports only level.
                    signalJson.put("level", signal.level);
                    signalJson.put("speed", signal.speed);
                    json.put("signalStrength", signalJson);
                }
                call.resolve(json);
                break;
            }
            // Although default is written before case 0, the switch still matches 0 exactly, so
            // only kinds other than 0 and 1 land here, e.g. kind 2 from getPhoneState.
            default: {
                final JSObject json = new JSObject();
                json.put("state", plugin.phoneMonitor.phoneState.toJson());
                final SignalLevel signalLevel = plugin.phoneMonitor.signalLevel;
                {
                    final JSObject signalJson = new JSObject();
                    signalJson.put("level", signalLevel.level);
                    json.put("signalStrength", signalJson);
                }
                call.resolve(json);
                // Needed because case 0 follows: without this break, control would fall through
                // and resolve the same call a second time with the type payload.
                break;
            }
            case 0: {
                final JSObject json = new JSObject();
                json.put("type", plugin.networkType);
                call.resolve(json);
            }
        }
    }

}
