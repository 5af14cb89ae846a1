/*
 * Turns each SQLite plugin call into a command and queues it on SQLitePlugin's worker for that
 * database; the worker thread does the work and resolves the call. commandType 0 is export, 1
 * open, 2 execute and 3 delete; any other value, used as 4, is close. Open, export and delete
 * start a worker on demand, execute needs a running one, and close resolves at once when none
 * exists. Every worker lookup and enqueue holds the plugin's monitor, the same lock
 * handleOnDestroy takes, because the worker map is a plain HashMap.
 */
package de.telvito.tislog.mobile.sqlite;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.sqlite.command.BaseCommand;
import de.telvito.tislog.mobile.sqlite.command.BatchCommand;
import de.telvito.tislog.mobile.sqlite.command.StatementCommand;
import de.telvito.tislog.mobile.util.PluginException;
import de.telvito.tislog.mobile.util.ThrowingTask;

import org.json.JSONArray;
import org.json.JSONException;

public final class CloseCommandRunnable implements ThrowingTask {
    /**
     * Set by SQLitePlugin: 0 export, 1 open, 2 execute, 3 delete, 4 close.
     */
    public final int commandType;
    public final SQLitePlugin plugin;
    public final PluginCall call;

    public CloseCommandRunnable(SQLitePlugin plugin, PluginCall call, int commandType) {
        this.commandType = commandType;
        this.plugin = plugin;
        this.call = call;
    }

    private void closeDatabase() throws JSONException {
        SQLitePlugin plugin = this.plugin;
        PluginCall call = this.call;

        String databaseName = call.getData().getString("name");

        BaseCommand command = new BaseCommand();
        // Each operation tags its command with its own number: open 1, close 2, delete 3, export
        // 4, execute 5.
        command.operation = 2;
        command.call = call;

        // Lookup and enqueue share the plugin lock, so the plugin's handleOnDestroy() cannot remove the worker
        // in between.
        synchronized (plugin) {
            SQLiteWorker worker = plugin.getWorker(databaseName, false);
            if (worker != null) {
                worker.queue.add(command);
            } else {
                // With no worker there is nothing to close, so the call succeeds at once; closing
                // twice resolves both calls.
                call.resolve();
            }
        }
    }

    @Override
    public final void execute() throws PluginException, JSONException {
        switch (this.commandType) {
            case 0: {
                SQLitePlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject args = call.getData();
                String databaseName = args.getString("name");
                String uri = args.getString("uri");
                StatementCommand command = new StatementCommand();
                command.operation = 4;
                command.call = call;
                command.uri = uri;
                synchronized (plugin) {
                    // Export starts a worker if none exists, so it also reaches a database not
                    // opened in this session.
                    plugin.getWorker(databaseName, true).queue.add(command);
                }
                return;
            }
            case 1: {
                SQLitePlugin plugin = this.plugin;
                PluginCall call = this.call;
                String databaseName = call.getData().getString("name");
                BaseCommand command = new BaseCommand();
                command.operation = 1;
                command.call = call;
                synchronized (plugin) {
                    plugin.getWorker(databaseName, true).queue.add(command);
                }
                return;
            }
            case 2: {
                SQLitePlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject args = call.getData();
                String databaseName = args.getString("name");
                // getInt and getJSONArray throw JSONException when the key is missing, which
                // execute() declares. mode, statements and executions go to the worker as
                // received.
                int mode = args.getInt("mode");
                JSONArray statements = args.getJSONArray("statements");
                JSONArray executions = args.getJSONArray("executions");
                BatchCommand command = new BatchCommand();
                command.operation = 5;
                command.call = call;
                command.mode = mode;
                command.statements = statements;
                command.executions = executions;
                synchronized (plugin) {
                    SQLiteWorker worker = plugin.getWorker(databaseName, false);
                    if (worker == null) {
                        // Execute never creates a worker, so it requires a prior open and fails
                        // after handleOnDestroy until the database is opened again.
                        throw new PluginException("Failed to execute; Database is closed (Worker is not started)",
                                "ILLEGAL_STATE");
                    }
                    worker.queue.add(command);
                }
                return;
            }
            case 3: {
                SQLitePlugin plugin = this.plugin;
                PluginCall call = this.call;
                String databaseName = call.getData().getString("name");
                BaseCommand command = new BaseCommand();
                command.operation = 3;
                command.call = call;
                synchronized (plugin) {
                    // Delete also starts a worker if needed, so it works on a database that is not
                    // open.
                    plugin.getWorker(databaseName, true).queue.add(command);
                }
                return;
            }
            default:
                this.closeDatabase();
        }
    }
}
