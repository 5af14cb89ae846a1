package de.telvito.tislog.mobile.network.wifi;

/**
 * The label is the string placed in plugin data.
 */
public enum WifiConnectionState {
    UNKNOWN("unknown"),
    SUSPENDED("suspended"),
    DISCONNECTED("disconnected"),
    DISCONNECTING("disconnecting"),
    CONNECTING("connecting"),
    CONNECTED("connected");
    
    public final String label;

    WifiConnectionState(String label) {
        this.label = label;
    }
}
