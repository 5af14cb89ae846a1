/*
 * Maps the battery health a reading reports to enum values, each carrying the lowercase,
 * hyphenated label sent to JavaScript.
 */
package de.telvito.tislog.mobile.battery;

public enum BatteryHealth
{
    UNKNOWN("unknown"),
    GOOD("good"),
    OVERHEAT("overheat"),
    DEAD("dead"),
    OVER_VOLTAGE("over-voltage"),
    UNSPECIFIED_FAILURE("unspecified-failure"),
    COLD("cold");

    public final String label;

    BatteryHealth(String label)
    {
        this.label = label;
    }
}
