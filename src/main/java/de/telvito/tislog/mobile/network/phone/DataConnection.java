/*
 * Immutable value describing the mobile data connection: its state, radio network type, APN, and
 * IP, gateway and two DNS addresses. equals and hashCode cover all seven fields. Enums are
 * compared by identity and strings through Objects.equals, so a null address equals only another
 * null address. PhoneSnapshot relies on this value equality when comparing snapshots.
 */
package de.telvito.tislog.mobile.network.phone;

import java.util.Objects;

public final class DataConnection {

    public final DataState dataState;
    public final NetworkType networkType;
    public final String networkApn;
    public final String ipAddress;
    public final String gatewayAddress;
    public final String dns1Address;
    public final String dns2Address;

    public DataConnection(
        final DataState dataState,
        final NetworkType networkType,
        final String networkApn,
        final String ipAddress,
        final String gatewayAddress,
        final String dns1Address,
        final String dns2Address
    ) {
        this.dataState = dataState;
        this.networkType = networkType;
        this.networkApn = networkApn;
        this.ipAddress = ipAddress;
        this.gatewayAddress = gatewayAddress;
        this.dns1Address = dns1Address;
        this.dns2Address = dns2Address;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class. Because the class is final, this gives the same result as
        // instanceof once null has been ruled out.
        if (o == null || DataConnection.class != o.getClass()) {
            return false;
        }
        final DataConnection that = (DataConnection) o;
        return
            this.dataState == that.dataState &&
            this.networkType == that.networkType &&
            Objects.equals(this.networkApn, that.networkApn) &&
            Objects.equals(this.ipAddress, that.ipAddress) &&
            Objects.equals(this.gatewayAddress, that.gatewayAddress) &&
            Objects.equals(this.dns1Address, that.dns1Address) &&
            Objects.equals(this.dns2Address, that.dns2Address);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances produce equal
        // hashes.
        return Objects.hash(
            this.dataState,
            this.networkType,
            this.networkApn,
            this.ipAddress,
            this.gatewayAddress,
            this.dns1Address,
            this.dns2Address
        );
    }

}
