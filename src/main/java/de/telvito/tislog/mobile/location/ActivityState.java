package de.telvito.tislog.mobile.location;

/**
 * Activity state of the GPS engine as reported by the status callbacks. It is published as
 * "activityState".
 */

public enum ActivityState {

    /**
     * The GPS engine was started.
     */
    STARTED("started"),

    /**
     * The GPS engine was stopped.
     */
    STOPPED("stopped"),

    /**
     * No activity event was received since the monitoring started.
     */
    UNKNOWN("unknown");


    /**
     * The exact text published in each snapshot; renaming it changes what listeners receive.
     */
    public final String label;

    ActivityState(String label) {
        this.label = label;
    }
}
