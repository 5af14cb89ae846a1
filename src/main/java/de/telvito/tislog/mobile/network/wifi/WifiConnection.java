package de.telvito.tislog.mobile.network.wifi;

import java.util.Objects;

/**
 * Immutable Wi-Fi connection snapshot. Empty strings stand for values that are not available.
 * Equality covers every field, so WifiMonitor can skip reporting an unchanged connection.
 */
public final class WifiConnection {
    public final WifiConnectionState state;
    public final String ssid;
    public final String bssid;
    public final String ipAddress;
    public final String netmask;
    public final String gatewayAddress;
    public final String dns1Address;
    public final String dns2Address;

    public WifiConnection(WifiConnectionState state, String ssid, String bssid, String ipAddress, String netmask, String gatewayAddress, String dns1Address, String dns2Address) {
        this.state = state;
        this.ssid = ssid;
        this.bssid = bssid;
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.gatewayAddress = gatewayAddress;
        this.dns1Address = dns1Address;
        this.dns2Address = dns2Address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || WifiConnection.class != o.getClass()) {
            return false;
        }
        WifiConnection that = (WifiConnection) o;
        return this.state == that.state && Objects.equals(this.ssid, that.ssid) && Objects.equals(this.bssid, that.bssid) && Objects.equals(this.ipAddress, that.ipAddress) && Objects.equals(this.netmask, that.netmask) && Objects.equals(this.gatewayAddress, that.gatewayAddress) && Objects.equals(this.dns1Address, that.dns1Address) && Objects.equals(this.dns2Address, that.dns2Address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.state, this.ssid, this.bssid, this.ipAddress, this.netmask, this.gatewayAddress, this.dns1Address, this.dns2Address);
    }
}
