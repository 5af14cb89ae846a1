package de.telvito.tislog.mobile.network.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.network.NetworkPlugin;
import de.telvito.tislog.mobile.util.AppReceiver;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Reads Wi-Fi radio, hotspot and connection details on each refresh. It passes state and signal to
 * the plugin separately, each only when changed.
 */
public final class WifiMonitor {
    public final NetworkPlugin plugin;
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    public final AppCompatActivity activity;
    public final AppReceiver wifiReceiver;
    public WifiState state;
    public WifiSignal signal;
    public boolean registered;

    public WifiMonitor(NetworkPlugin plugin) {
        this.wifiReceiver = new AppReceiver(9, this);
        this.registered = false;
        // Starting values equal what refresh builds while unregistered, so nothing is sent before
        // real data exists.
        this.state = new WifiState(WifiRadioState.UNKNOWN, WifiRadioState.UNKNOWN, new WifiConnection(WifiConnectionState.UNKNOWN, "", "", "", "", "", "", ""));
        this.signal = new WifiSignal(-1, -1);
        AppCompatActivity activity = plugin.getActivity();
        Context context = activity.getApplicationContext();
        this.plugin = plugin;
        this.activity = activity;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Idempotent. TIME_TICK arrives once a minute, and refresh runs at once so state is current
     * without waiting for a broadcast.
     */
    public void register() {
        if (this.registered) {
            return;
        }
        this.registered = true;
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiFilter.addAction("android.intent.action.TIME_TICK");
        this.activity.registerReceiver(this.wifiReceiver, wifiFilter);
        refresh();
    }

    public void refresh() {
        WifiRadioState wifiRadioState;
        WifiRadioState apState;
        WifiConnectionState connectionState;
        String ssid;
        String bssid;
        String ipAddress;
        String netmask;
        String gwAddress;
        String dns1Address;
        String dns2Address;
        int signalLevel;
        int speed;
        if (this.registered) {
            // Any other value maps to UNKNOWN.
            switch (this.wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLING:
                    wifiRadioState = WifiRadioState.DISABLING;
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiRadioState = WifiRadioState.DISABLED;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    wifiRadioState = WifiRadioState.ENABLING;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiRadioState = WifiRadioState.ENABLED;
                    break;
                default:
                    wifiRadioState = WifiRadioState.UNKNOWN;
                    break;
            }
            // The hotspot state stays UNKNOWN when reflection fails, returns null, or returns a
            // value outside 10..13.
            apState = WifiRadioState.UNKNOWN;
            // Hotspot state is only available through the hidden getWifiApState()
            try {
                Method method = this.wifiManager.getClass().getDeclaredMethod("getWifiApState");
                method.setAccessible(true);
                Integer wifiApState = (Integer) method.invoke(this.wifiManager);
                if (wifiApState != null) {
                    switch (wifiApState.intValue()) {
                        case 10:
                            apState = WifiRadioState.DISABLING;
                            break;
                        case 11:
                            apState = WifiRadioState.DISABLED;
                            break;
                        case 12:
                            apState = WifiRadioState.ENABLING;
                            break;
                        case 13:
                            apState = WifiRadioState.ENABLED;
                            break;
                    }
                }
            } catch (Exception e) {
            }
            // Connection details are read only with the radio ENABLED. Otherwise the connection is
            // UNKNOWN, not DISCONNECTED, and all fields are empty or -1.
            if (wifiRadioState == WifiRadioState.ENABLED) {
                // Missing network info counts as DISCONNECTED.
                NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    switch (networkInfo.getState()) {
                        case CONNECTING:
                            connectionState = WifiConnectionState.CONNECTING;
                            break;
                        case CONNECTED:
                            connectionState = WifiConnectionState.CONNECTED;
                            break;
                        case SUSPENDED:
                            connectionState = WifiConnectionState.SUSPENDED;
                            break;
                        case DISCONNECTING:
                            connectionState = WifiConnectionState.DISCONNECTING;
                            break;
                        case DISCONNECTED:
                            connectionState = WifiConnectionState.DISCONNECTED;
                            break;
                        default:
                            connectionState = WifiConnectionState.UNKNOWN;
                            break;
                    }
                } else {
                    connectionState = WifiConnectionState.DISCONNECTED;
                }
                WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String rawSsid = wifiInfo.getSSID();
                    if (rawSsid == null) {
                        ssid = "";
                    } else {
                        ssid = rawSsid.trim();
                        // Empty, WifiManager.UNKNOWN_SSID and "0x" all become "". Surrounding
                        // quotes are stripped, for example "\"Home\"" becomes Home.
                        if (!ssid.isEmpty() && !ssid.equals(WifiManager.UNKNOWN_SSID) && !ssid.equals("0x")) {
                            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
                        } else {
                            ssid = "";
                        }
                    }
                    String rawBssid = wifiInfo.getBSSID();
                    if (rawBssid == null) {
                        bssid = "";
                    } else {
                        bssid = rawBssid.trim();
                        // 02:00:00:00:00:00 is reported when the real BSSID is withheld
                        if (bssid.isEmpty() || bssid.equals("02:00:00:00:00:00")) {
                            bssid = "";
                        }
                    }
                    if (wifiInfo.getIpAddress() != 0) {
                        ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                    } else {
                        ipAddress = "";
                    }
                    // With 101 levels the result ranges from 0 to 100.
                    signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
                    speed = wifiInfo.getLinkSpeed();
                    DhcpInfo dhcpInfo = this.wifiManager.getDhcpInfo();
                    if (dhcpInfo != null) {
                        netmask = dhcpInfo.netmask != 0 ? Formatter.formatIpAddress(dhcpInfo.netmask) : "";
                        gwAddress = dhcpInfo.gateway != 0 ? Formatter.formatIpAddress(dhcpInfo.gateway) : "";
                        dns1Address = dhcpInfo.dns1 != 0 ? Formatter.formatIpAddress(dhcpInfo.dns1) : "";
                        dns2Address = dhcpInfo.dns2 != 0 ? Formatter.formatIpAddress(dhcpInfo.dns2) : "";
                    } else {
                        netmask = "";
                        gwAddress = "";
                        dns1Address = "";
                        dns2Address = "";
                    }
                } else {
                    ssid = "";
                    bssid = "";
                    ipAddress = "";
                    netmask = "";
                    gwAddress = "";
                    dns1Address = "";
                    dns2Address = "";
                    // Without connection info the signal is reported as unknown.
                    signalLevel = -1;
                    speed = -1;
                }
            } else {
                speed = -1;
                connectionState = WifiConnectionState.UNKNOWN;
                ssid = "";
                bssid = "";
                ipAddress = "";
                netmask = "";
                signalLevel = -1;
                gwAddress = "";
                dns1Address = "";
                dns2Address = "";
            }
        } else {
            connectionState = WifiConnectionState.UNKNOWN;
            ssid = "";
            bssid = "";
            ipAddress = "";
            netmask = "";
            signalLevel = -1;
            speed = -1;
            dns1Address = "";
            dns2Address = "";
            gwAddress = "";
            wifiRadioState = WifiRadioState.UNKNOWN;
            apState = WifiRadioState.UNKNOWN;
        }
        WifiState newState = new WifiState(wifiRadioState, apState, new WifiConnection(connectionState, ssid, bssid, ipAddress, netmask, gwAddress, dns1Address, dns2Address));
        WifiSignal newSignal = new WifiSignal(signalLevel, speed);
        // Compared by value, so unchanged snapshots are not sent again.
        if (!Objects.equals(this.state, newState)) {
            this.state = newState;
            this.plugin.notifyListeners("wifi-state", newState.toPluginData());
        }
        // Signal changes are sent separately, so frequent RSSI updates do not resend the full
        // state.
        if (!Objects.equals(this.signal, newSignal)) {
            this.signal = newSignal;
            JSObject signalData = new JSObject();
            signalData.put("level", signalLevel);
            signalData.put("speed", speed);
            this.plugin.notifyListeners("wifi-signal-strength", signalData);
        }
    }
}
