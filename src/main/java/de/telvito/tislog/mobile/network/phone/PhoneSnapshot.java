/*
 * Immutable snapshot of the phone's telephony state: three toggles (airplane mode, mobile data,
 * data roaming) plus SIM, service and data-connection details. toJson turns it into the nested
 * JSObject that NetworkInfoCallback returns under state. equals and hashCode compare all six
 * fields by value.
 */
package de.telvito.tislog.mobile.network.phone;

import com.getcapacitor.JSObject;

import java.util.Objects;

public final class PhoneSnapshot {

    public final ToggleState airplaneMode;
    public final ToggleState mobileData;
    public final ToggleState dataRoaming;
    public final SimInfo sim;
    public final ServiceInfo service;
    public final DataConnection connection;

    public PhoneSnapshot(
        final ToggleState airplaneMode,
        final ToggleState mobileData,
        final ToggleState dataRoaming,
        final SimInfo sim,
        final ServiceInfo service,
        final DataConnection connection
    ) {
        this.airplaneMode = airplaneMode;
        this.mobileData = mobileData;
        this.dataRoaming = dataRoaming;
        this.sim = sim;
        this.service = service;
        this.connection = connection;
    }

    /**
     * Builds one JSObject with the three toggle values at the top level and nested objects under
     * sim, service and connection, with enums written as their labels. Every component is
     * dereferenced, so none of the six fields may be null here.
     */
    public JSObject toJson() {
        final JSObject json = new JSObject();
        // Each toggle writes its Boolean value: true for ENABLED, false for DISABLED, and null for
        // UNKNOWN.
        json.put("airplaneMode", this.airplaneMode.value);
        json.put("mobileData", this.mobileData.value);
        json.put("dataRoaming", this.dataRoaming.value);
        {
            final SimInfo sim = this.sim;
            final JSObject simJson = new JSObject();
            simJson.put("state", sim.simState.label);
            simJson.put("operatorId", sim.operatorId);
            simJson.put("operatorName", sim.operatorName);
            json.put("sim", simJson);
        }
        {
            final ServiceInfo service = this.service;
            final JSObject serviceJson = new JSObject();
            serviceJson.put("state", service.serviceState.label);
            serviceJson.put("operatorId", service.operatorId);
            serviceJson.put("operatorName", service.operatorName);
            serviceJson.put("roaming", service.roaming);
            serviceJson.put("manualSelection", service.manualSelection);
            json.put("service", serviceJson);
        }
        {
            final DataConnection connection = this.connection;
            final JSObject connectionJson = new JSObject();
            connectionJson.put("state", connection.dataState.label);
            connectionJson.put("networkType", connection.networkType.label);
            connectionJson.put("networkApn", connection.networkApn);
            connectionJson.put("ipAddress", connection.ipAddress);
            // The JSON key is gwAddress rather than the field name gatewayAddress, so renaming the
            // field does not change the output key.
            connectionJson.put("gwAddress", connection.gatewayAddress);
            connectionJson.put("dns1Address", connection.dns1Address);
            connectionJson.put("dns2Address", connection.dns2Address);
            json.put("connection", connectionJson);
        }
        return json;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PhoneSnapshot.class != o.getClass()) {
            return false;
        }
        final PhoneSnapshot that = (PhoneSnapshot) o;
        // Toggles are enums and are compared by identity. The three nested components go through
        // Objects.equals and so use their own value equality.
        return this.airplaneMode == that.airplaneMode &&
            this.mobileData == that.mobileData &&
            this.dataRoaming == that.dataRoaming &&
            Objects.equals(this.sim, that.sim) &&
            Objects.equals(this.service, that.service) &&
            Objects.equals(this.connection, that.connection);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals. Nested components contribute through their own
        // hashCode implementations.
        return Objects.hash(
            this.airplaneMode,
            this.mobileData,
            this.dataRoaming,
            this.sim,
            this.service,
            this.connection
        );
    }

}
