/*
 * Lists the charge states with their labels. UNKNOWN is declared first, so its ordinal is 0.
 */
package de.telvito.tislog.mobile.battery;

/**
 * The label is the string sent to JavaScript. A missing or unlisted status code becomes UNKNOWN.
 */
public enum ChargeStatus
{
    UNKNOWN("unknown"),
    CHARGING("charging"),
    DISCHARGING("discharging"),
    NOT_CHARGING("not-charging"),
    FULL("full");

    public final String label;

    ChargeStatus(String label)
    {
        this.label = label;
    }
}
