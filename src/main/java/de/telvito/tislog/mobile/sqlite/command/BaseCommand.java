/*
 * A mutable base for queued commands. Subclasses add the fields their operation needs, and call is
 * assigned directly.
 */
package de.telvito.tislog.mobile.sqlite.command;

import com.getcapacitor.PluginCall;

/**
 * One command for a SQLiteWorker. operation picks it: open 1, close 2, delete 3, export 4,
 * execute 5; 0 is the wake-up that stop() queues and does nothing.
 */
public class BaseCommand {
    public int operation;
    public PluginCall call;
}
