package de.telvito.tislog.mobile.location;

/**
 * Enabled state of the GPS provider, i.e. whether the user switched it on. It is published as
 * "enabledState".
 */

public enum ProviderState {

    /**
     * The GPS provider is enabled.
     */
    ENABLED("enabled"),

    /**
     * The GPS provider is disabled.
     */
    DISABLED("disabled"),

    /**
     * The enabled state is not known yet.
     */
    UNKNOWN("unknown");


    /**
     * The exact text published as enabledState; renaming it changes what listeners receive.
     */
    public final String label;

    ProviderState(String label) {
        this.label = label;
    }
}
