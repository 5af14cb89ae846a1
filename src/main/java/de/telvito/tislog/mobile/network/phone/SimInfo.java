/*
 * Immutable SIM details: the card state plus the SIM operator's id and name. equals compares the
 * state by identity and both strings through Objects.equals, so a null name equals another null
 * name. hashCode uses the same three fields. PhoneSnapshot.toJson writes them under the sim key.
 */
package de.telvito.tislog.mobile.network.phone;

import java.util.Objects;

public final class SimInfo {

    public final SimState simState;
    public final String operatorId;
    public final String operatorName;

    public SimInfo(
        final SimState simState,
        final String operatorId,
        final String operatorName
    ) {
        this.simState = simState;
        this.operatorId = operatorId;
        this.operatorName = operatorName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SimInfo.class != o.getClass()) {
            return false;
        }
        final SimInfo that = (SimInfo) o;
        return this.simState == that.simState &&
            Objects.equals(this.operatorId, that.operatorId) &&
            Objects.equals(this.operatorName, that.operatorName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            this.simState,
            this.operatorId,
            this.operatorName
        );
    }

}
