/*
 * Holds one report row. The short constructor takes only the level, timestamp, module and text.
 */
package de.telvito.tislog.mobile.reporting.model;

/**
 * Immutable value holder; every field is set once in the constructor.
 */
public final class ReportEntry {
    public final int id;
    public final int level;
    public final long timestamp;
    public final String tags, module, function, text, errorCode, values;

    public ReportEntry(int level, long timestamp, String module, String text) {
        // Fills id 0 and null tags, function, error code and values. The arguments are reordered
        // because the full constructor takes timestamp before level.
        this(0, timestamp, level, null, module, null, text, null, null);
    }

    public ReportEntry(int id, long timestamp, int level, String tags, String module, String function, String text, String errorCode, String values) {
        this.id = id;
        this.level = level;
        this.timestamp = timestamp;
        this.tags = tags;
        this.module = module;
        this.function = function;
        this.text = text;
        this.errorCode = errorCode;
        this.values = values;
    }
}
