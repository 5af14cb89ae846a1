package de.telvito.tislog.mobile.network.wifi;

import com.getcapacitor.JSObject;

import java.util.Objects;

/**
 * Snapshot of radio state, hotspot state and connection, compared by value. This lets WifiMonitor
 * send "wifi-state" only when something differs.
 */
public final class WifiState {
    public final WifiRadioState state;
    public final WifiRadioState apState;
    public final WifiConnection connection;

    public WifiState(WifiRadioState state, WifiRadioState apState, WifiConnection connection) {
        this.state = state;
        this.apState = apState;
        this.connection = connection;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || WifiState.class != o.getClass()) {
            return false;
        }
        WifiState wifiState = (WifiState) o;
        return this.state == wifiState.state && this.apState == wifiState.apState && Objects.equals(this.connection, wifiState.connection);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.state, this.apState, this.connection);
    }

    /**
     * connection must not be null. WifiMonitor always supplies one. gatewayAddress is exported
     * under the key "gwAddress".
     */
    public JSObject toPluginData() {
        JSObject result = new JSObject();
        result.put("state", this.state.label);
        result.put("apState", this.apState.label);
        JSObject connectionData = new JSObject();
        connectionData.put("state", connection.state.label);
        connectionData.put("ssid", connection.ssid);
        connectionData.put("bssid", connection.bssid);
        connectionData.put("ipAddress", connection.ipAddress);
        connectionData.put("netmask", connection.netmask);
        connectionData.put("gwAddress", connection.gatewayAddress);
        connectionData.put("dns1Address", connection.dns1Address);
        connectionData.put("dns2Address", connection.dns2Address);
        result.put("connection", connectionData);
        return result;
    }
}
