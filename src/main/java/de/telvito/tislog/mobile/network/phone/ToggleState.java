/*
 * Three-way setting state whose Boolean value is true, false, or null for UNKNOWN.
 */
package de.telvito.tislog.mobile.network.phone;

public enum ToggleState {

    UNKNOWN(null),
    ENABLED(true),
    DISABLED(false);

    public final Boolean value;

    ToggleState(final Boolean value) {
        this.value = value;
    }

}
