/*
 * Holds one statistics row. Nothing here checks reason or data, so either may be null.
 */
package de.telvito.tislog.mobile.reporting.model;

/**
 * One row of the statistics table; every field is set once in the constructor.
 */
public final class StatEntry {
    public final int id;
    public final long timestamp;
    public final String reason, data;

    public StatEntry(int id, long timestamp, String reason, String data) {
        this.id = id;
        this.timestamp = timestamp;
        this.reason = reason;
        this.data = data;
    }
}
