package de.telvito.tislog.mobile.reporting.model;

/**
 * Immutable value holder; every field is set once in the constructor.
 */
public final class ReportingEntry {
    public final int level;
    public final long timestamp;
    public final String module, text;

    public ReportingEntry(int level, long timestamp, String module, String text) {
        this.level = level;
        this.timestamp = timestamp;
        this.module = module;
        this.text = text;
    }
}
