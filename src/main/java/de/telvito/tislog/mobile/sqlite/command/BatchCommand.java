package de.telvito.tislog.mobile.sqlite.command;

import org.json.JSONArray;

/**
 * An execute call: count is the mode, keys the SQL statements, values the executions (each a
 * statement index followed by its bindings).
 */
public final class BatchCommand extends BaseCommand {
    public int count;
    public JSONArray keys;
    public JSONArray values;
}
