/*
 * Adds the execute data to the base command. All fields are public and mutable, and they are set
 * by whoever builds the command.
 */
package de.telvito.tislog.mobile.sqlite.command;

import org.json.JSONArray;

/**
 * An execute call: the mode, the SQL statements and the executions (each a statement index
 * followed by its bindings).
 */
public final class BatchCommand extends BaseCommand {
    public int mode;
    public JSONArray statements;
    public JSONArray executions;
}
