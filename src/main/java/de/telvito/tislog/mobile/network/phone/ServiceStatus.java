/*
 * Cellular service states. Each hyphenated label, such as "out-of-service", becomes service.state
 * in PhoneSnapshot.toJson.
 */
package de.telvito.tislog.mobile.network.phone;

public enum ServiceStatus {

    UNKNOWN("unknown"),
    POWER_OFF("power-off"),
    OUT_OF_SERVICE("out-of-service"),
    EMERGENCY_ONLY("emergency-only"),
    IN_SERVICE("in-service");

    public final String label;

    ServiceStatus(final String label) {
        this.label = label;
    }

}
