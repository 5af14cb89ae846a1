/*
 * Data connection states. Each lowercase label is what PhoneSnapshot.toJson writes as
 * connection.state.
 */
package de.telvito.tislog.mobile.network.phone;

public enum DataState {

    UNKNOWN("unknown"),
    SUSPENDED("suspended"),
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected");

    public final String label;

    DataState(final String label) {
        this.label = label;
    }

}
