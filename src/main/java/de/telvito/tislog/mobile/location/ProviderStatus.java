package de.telvito.tislog.mobile.location;

/**
 * Availability of the GPS provider. It is published as "providerState".
 */

public enum ProviderStatus {

    /**
     * The provider is missing, failed to start or reported to be out of service.
     */
    OUT_OF_SERVICE("out-of-service"),

    /**
     * The provider reported to be temporarily unavailable.
     */
    TEMPORARILY_UNAVAILABLE("temporarily-unavailable"),

    /**
     * The provider is available.
     */
    AVAILABLE("available"),

    /**
     * The availability is not known yet.
     */
    UNKNOWN("unknown");


    /**
     * Published under the key providerState, while ProviderState goes out as enabledState. The
     * text must stay as it is.
     */
    public final String label;

    ProviderStatus(String label) {
        this.label = label;
    }
}
