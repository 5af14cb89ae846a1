/*
 * Radio network types of the data connection. Each lowercase label is what PhoneSnapshot.toJson
 * writes as connection.networkType.
 */
package de.telvito.tislog.mobile.network.phone;

public enum NetworkType {

    UNKNOWN("unknown"),
    GPRS("gprs"),
    EDGE("edge"),
    UMTS("umts"),
    HSDPA("hsdpa"),
    HSUPA("hsupa"),
    HSPA("hspa"),
    HSPAP("hspap"),
    LTE("lte"),
    GSM("gsm"),
    NR("nr");

    public final String label;

    NetworkType(final String label) {
        this.label = label;
    }

}
