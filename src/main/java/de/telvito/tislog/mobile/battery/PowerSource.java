/*
 * Power source a battery reading reports, each with the lowercase label sent to JavaScript.
 */
package de.telvito.tislog.mobile.battery;

public enum PowerSource
{
    NOT_PLUGGED("not-plugged"),
    AC("ac"),
    USB("usb"),
    WIRELESS("wireless"),
    UNKNOWN("unknown");

    public final String label;

    PowerSource(String label)
    {
        this.label = label;
    }
}
