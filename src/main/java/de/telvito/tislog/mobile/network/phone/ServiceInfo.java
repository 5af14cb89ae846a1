/*
 * Immutable value for cellular service registration: the service status, the registered operator's
 * id and name, and the roaming and manual-network-selection flags. equals and hashCode cover all
 * five fields, with the enum and booleans compared directly and the strings through
 * Objects.equals, so a null name equals only another null name. PhoneSnapshot.toJson writes all
 * five fields under the service key.
 */
package de.telvito.tislog.mobile.network.phone;

import java.util.Objects;

public final class ServiceInfo {

    public final ServiceStatus serviceState;
    public final String operatorId;
    public final String operatorName;
    public final boolean roaming;
    public final boolean manualSelection;

    public ServiceInfo(
        final ServiceStatus serviceState,
        final String operatorId,
        final String operatorName,
        final boolean roaming,
        final boolean manualSelection
    ) {
        this.serviceState = serviceState;
        this.operatorId = operatorId;
        this.operatorName = operatorName;
        this.roaming = roaming;
        this.manualSelection = manualSelection;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ServiceInfo.class != o.getClass()) {
            return false;
        }
        final ServiceInfo that = (ServiceInfo) o;
        return this.serviceState == that.serviceState &&
            Objects.equals(this.operatorId, that.operatorId) &&
            Objects.equals(this.operatorName, that.operatorName) &&
            this.roaming == that.roaming &&
            this.manualSelection == that.manualSelection;
    }

    @Override
    public int hashCode() {
        // Objects.hash autoboxes the two booleans, and its field list matches the one in equals.
        return Objects.hash(
            this.serviceState,
            this.operatorId,
            this.operatorName,
            this.roaming,
            this.manualSelection
        );
    }

}
