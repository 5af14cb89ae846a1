package de.telvito.tislog.mobile.network.wifi;

/**
 * Used for both the Wi-Fi radio and the hotspot state. The label is the string placed in plugin
 * data.
 */
public enum WifiRadioState {
    UNKNOWN("unknown"),
    DISABLED("disabled"),
    DISABLING("disabling"),
    ENABLING("enabling"),
    ENABLED("enabled");
    
    public final String label;

    WifiRadioState(String label) {
        this.label = label;
    }
}
