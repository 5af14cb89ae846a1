/*
 * Immutable value holding the four provider fields copied from LocationMonitor when a snapshot is
 * dispatched. toJsObject turns them into the object returned by getState, and equals and hashCode
 * compare all four fields, so two snapshots with the same state are equal.
 */
package de.telvito.tislog.mobile.location;

import com.getcapacitor.JSObject;

import java.util.Objects;

public final class LocationSnapshot {

    public final ProviderStatus providerStatus;

    public final ProviderState providerState;

    public final ActivityState activityState;

    public final long timeToFirstFix;

    public LocationSnapshot(
            ProviderStatus providerStatus,
            ProviderState providerState,
            ActivityState activityState,
            long timeToFirstFix
    ) {
        this.providerStatus = providerStatus;
        this.providerState = providerState;
        this.activityState = activityState;
        this.timeToFirstFix = timeToFirstFix;
    }

    public JSObject toJsObject() {
        JSObject jsObject = new JSObject();
        // The availability is published under "providerState" and the enabled state under
        // "enabledState", matching the keys named in both enums.
        jsObject.put("providerState", providerStatus.label);
        jsObject.put("enabledState", providerState.label);
        jsObject.put("activityState", activityState.label);
        // A value of -1 means no first fix is known.
        jsObject.put("timeToFirstFix", timeToFirstFix);
        return jsObject;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || LocationSnapshot.class != other.getClass()) return false;
        LocationSnapshot that = (LocationSnapshot) other;
        return providerStatus == that.providerStatus && providerState == that.providerState && activityState == that.activityState && timeToFirstFix == that.timeToFirstFix;
    }

    @Override
    public int hashCode() {
        return Objects.hash(providerStatus, providerState, activityState, timeToFirstFix);
    }

    /**
     * Holds the same values that startGpsMonitoring resets to, with all three states UNKNOWN and a
     * time to first fix of -1; it is LocationPlugin's snapshot until one is dispatched.
     */
    public static final LocationSnapshot EMPTY = new LocationSnapshot(
            ProviderStatus.UNKNOWN, ProviderState.UNKNOWN, ActivityState.UNKNOWN, -1L
    );
}
