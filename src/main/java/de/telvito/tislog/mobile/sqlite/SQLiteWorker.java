/*
 * Runs one SQLite database on a dedicated worker thread, taking commands from a blocking queue and
 * executing each one while holding this object's lock. Commands open, close, delete or export the
 * named database, or run a batch of prepared statements. Batch results are collected as JSON and
 * resolved on the command's call, and large results are streamed back in several keep-alive frames
 * once an estimated payload size passes about 1 MiB. The database field is the shared state: null
 * means closed, and the operations check or reset it. When the database is closed and no commands
 * wait, the worker removes itself from the plugin's worker map and its loop ends.
 */
package de.telvito.tislog.mobile.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.sqlite.command.BaseCommand;
import de.telvito.tislog.mobile.sqlite.command.BatchCommand;
import de.telvito.tislog.mobile.sqlite.command.StatementCommand;
import de.telvito.tislog.mobile.sqlite.ext.ExtCursor;
import de.telvito.tislog.mobile.sqlite.ext.ExtCursorFactory;
import de.telvito.tislog.mobile.sqlite.ext.StatementHolder;
import de.telvito.tislog.mobile.util.AppHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SQLiteWorker implements Runnable
{
    /**
     * Holds BaseCommand objects (raw type); run takes them one at a time, and stop inserts a plain
     * BaseCommand only to wake a blocked take.
     */
    public final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    public final SQLitePlugin plugin;
    public final String dbName;
    /**
     * Not assigned in this class; stop does its cleanup only when it has been set.
     */
    public Thread thread;
    /**
     * Null whenever the database is closed; the idle check in run uses this to decide whether the
     * worker may exit.
     */
    public SQLiteDatabase database;
    /**
     * Set by stop before it takes the lock, and checked by run both before and inside the lock, so
     * a command dequeued after stop is not executed.
     */
    public boolean stopped = false;

    public SQLiteWorker(SQLitePlugin plugin, String dbName)
    {
        this.plugin = plugin;
        this.dbName = dbName;
    }

    // Simple file copy
    public static void copyFile(File src, File dst) throws IOException
    {
        // Reads in 16 KiB chunks until read returns -1; the output file is created or truncated,
        // and try-with-resources closes both streams even when a read or write throws.
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte buffer[] = new byte[16384];
            while (true) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
            }
        }
    }

    // Statement types: 1 = insert, 2 = update/delete, 3 = query
    public static int executeStatement(BatchCommand command, int idx, StatementHolder stObj, JSONArray values, JSONArray rowsResult, int dataSize) throws JSONException
    {
        // Position 0 of values is the statement index, so bind values start at 1, which is also
        // SQLite's first parameter position; a values array of length 1 binds nothing.
        for (int bindpos = 1; bindpos < values.length(); bindpos++) {
            if (values.isNull(bindpos)) {
                if (stObj.type == 1 || stObj.type == 2) {
                    stObj.statement.bindNull(bindpos);
                } else {
                    stObj.cursor.query.bindNull(bindpos);
                }
            } else {
                Object value = values.get(bindpos);
                // Double and Float bind as REAL, every other Number is narrowed with longValue and
                // bound as INTEGER, and anything else, including booleans, binds as its toString
                // text.
                if (value instanceof Double || value instanceof Float) {
                    double d = ((Number) value).doubleValue();
                    if (stObj.type == 1 || stObj.type == 2) {
                        stObj.statement.bindDouble(bindpos, d);
                    } else {
                        stObj.cursor.query.bindDouble(bindpos, d);
                    }
                } else if (value instanceof Number) {
                    long l = ((Number) value).longValue();
                    if (stObj.type == 1 || stObj.type == 2) {
                        stObj.statement.bindLong(bindpos, l);
                    } else {
                        stObj.cursor.query.bindLong(bindpos, l);
                    }
                } else {
                    String s = value.toString();
                    if (stObj.type == 1 || stObj.type == 2) {
                        stObj.statement.bindString(bindpos, s);
                    } else {
                        stObj.cursor.query.bindString(bindpos, s);
                    }
                }
            }
        }

        // Each statement yields one response entry keyed by idx, which is the position of the
        // execution in the batch rather than the statement index.
        JSObject response = new JSObject();
        response.put("idx", idx);
        response.put("type", "success");
        // Estimated overhead of the response object
        dataSize += 28;

        // Inserts report insertId only when executeInsert returns a row id other than -1, adding
        // 15 to the size estimate.
        if (stObj.type == 1) {
            if (stObj.type != 1) {
                throw new SQLiteException("Can not execute " + AppHelpers.statementTypeName(stObj.type) + " statement as an INSERT");
            }
            long insertId = stObj.statement.executeInsert();

            if (insertId != -1) {
                response.put("insertId", insertId);
                dataSize += 15;
            }
        } else if (stObj.type == 2) {
            if (stObj.type != 2) {
                throw new SQLiteException("Can not execute " + AppHelpers.statementTypeName(stObj.type) + " statement as an UPDATE");
            }
            int rowsAffected = stObj.statement.executeUpdateDelete();

            response.put("rowsAffected", rowsAffected);
            dataSize += 19;
        } else {
            JSONArray rows = new JSONArray();
            response.put("rows", rows);
            dataSize += 10;
            if (stObj.type != 3) {
                throw new SQLiteException("Can not execute " + AppHelpers.statementTypeName(stObj.type) + " statement as a QUERY");
            }
            // A false result from requery is raised as an SQLiteException, which executeBatch
            // turns into this statement's error entry.
            if (!stObj.cursor.requery()) {
                throw new SQLiteException("Requery failed");
            }
            // try-with-resources closes the cursor after the rows are read; the holder's close is
            // still called later by executeBatch's finally block.
            try (ExtCursor cursor = stObj.cursor) {
                String[] columns = cursor.getColumnNames();
                for (; cursor.moveToNext(); ) {
                    // A frame is flushed once the estimate exceeds 1048576 + 128 = 1048704; the
                    // check runs before each row is added, so a frame can overshoot by at most one
                    // row.
                    if (dataSize - 128 > 1048576) {
                        // Send the results collected so far as a partial response
                        response.put("type", "stream");
                        // The partial entry carries type "stream" so the receiver knows more rows
                        // for this idx follow.
                        rowsResult.put(response);
                        JSObject streamData = new JSObject();
                        streamData.put("results", rowsResult);
                        command.call.setKeepAlive(true);
                        command.call.resolve(streamData);

                        // Clear previous rows result containers
                        for (int i = rowsResult.length() - 1; i >= 0; i--) {
                            // Removing from the end keeps the remaining indices valid; the array
                            // is emptied in place because executeBatch keeps using this same
                            // reference after the return.
                            rowsResult.remove(i);
                        }
                        // The same response object gets a fresh rows array and type "success", so
                        // the entry appended at the end carries the same idx with only the
                        // remaining rows.
                        rows = new JSONArray();
                        response.put("rows", rows);
                        response.put("type", "success");
                        // Reset data size for a new response frame
                        dataSize = 51;
                    }
                    JSObject row = new JSObject();
                    // Example: a row with an INTEGER column "id" and a TEXT column "name" holding
                    // "abc" adds 3 + (2+4+5) + (4+4+3+2) = 27.
                    dataSize += 3;
                    for (int i = 0; i < columns.length; i++) {
                        // Column name plus quotes, ':' and separator
                        dataSize += columns[i].length() + 3 + 1;
                        int columnType = cursor.getType(i);
                        switch (columnType) {
                            case Cursor.FIELD_TYPE_NULL:
                                // 4 bytes for "null"
                                dataSize += 4;
                                row.put(columns[i], JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                dataSize += 5;
                                row.put(columns[i], cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                dataSize += 5;
                                row.put(columns[i], cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                            default:
                                // The length is counted in Java chars and ignores JSON escaping,
                                // so this is only an estimate of the serialized size.
                                String value = cursor.getString(i);
                                // 2 bytes of overhead for the quotes
                                dataSize += value.length() + 2;
                                row.put(columns[i], value);
                                break;
                        }
                    }
                    rows.put(row);
                }
            }
        }
        // The entry is appended after all rows are read, so each statement's final entry follows
        // any stream frames it produced.
        rowsResult.put(response);
        return dataSize;
    }

    public final void closeDatabase(BaseCommand command) throws SQLitePluginException
    {
        // Closing an already closed database succeeds without error.
        if (database == null) {
            command.call.resolve();
            return;
        }

        try {
            // Ending a transaction that was never marked successful rolls it back, so uncommitted
            // batch work is discarded on close; a failure here is only logged so the close still
            // proceeds.
            if (database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Exception ex) {
            Log.w("SQLiteWorker", "Failed to rollback transaction", ex);
        }

        try {
            database.close();
            // If close throws, database stays set, so the worker does not treat itself as idle.
            database = null;
            command.call.resolve();
        } catch (Exception ex) {
            throw new SQLitePluginException("Failed to close database", ex);
        }
    }

    public final void deleteDatabase(BaseCommand command) throws SQLitePluginException
    {
        if (database != null) {
            try {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            } catch (Exception ex) {
                Log.w("SQLiteWorker", "Failed to rollback transaction", ex);
            }

            try {
                database.close();
                database = null;
            } catch (Exception ex) {
                throw new SQLitePluginException("Failed to close database", ex);
            }
        }
        // Context.deleteDatabase returns false when nothing was deleted, so deleting a database
        // that has no file rejects the call.
        if (!plugin.getContext().deleteDatabase(dbName)) {
            throw new SQLitePluginException("Failed to delete database file", null);
        }
        command.call.resolve();
    }

    // Batch modes: 1 = begin, 2 = commit, 3 = rollback, 4 = begin and commit/rollback
    public final void executeBatch(BatchCommand command) throws SQLitePluginException, JSONException
    {
        // Batches need an open database; statements holds the SQL texts, and executions holds
        // arrays made of a statement index followed by bind values.
        if (database == null) {
            throw new SQLitePluginException("Failed to execute; Database is closed", null);
        }

        StatementHolder[] statements = new StatementHolder[command.statements.length()];
        try {
            String[] sql = new String[command.statements.length()];
            for (int i = 0; i < command.statements.length(); i++) {
                sql[i] = command.statements.getString(i);
            }
            // The SQL texts are copied out and the command's reference is dropped so the JSON is
            // not held through the batch; executions entries are cleared the same way below.
            command.statements = null;

            int mode = command.mode;
            // Modes 1 and 4 first end any transaction left open, which rolls it back, and then
            // begin a new one; a failure to begin rejects the whole call.
            if (mode == 1 || mode == 4) {
                try {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                } catch (Exception ex) {
                    Log.e("SQLiteWorker", "Failed to rollback previous transaction", ex);
                }
                try {
                    database.beginTransaction();
                } catch (Exception ex) {
                    throw new SQLitePluginException("Failed to begin transaction", ex);
                }
            }

            // 14 is the starting size estimate for an empty result frame; error entries and
            // executeStatement add to it.
            int dataSize = 28 - 14;
            JSONArray rowsResult = new JSONArray();

            boolean allSucceeded = true;
            for (int i = 0; i < command.executions.length(); i++) {
                // The size check runs before each statement, so the last entry may push a frame
                // past 1 MiB before it is sent. keepAlive is set true for partial sends here and
                // false for the final send at the end.
                if (dataSize > 1048576) {
                    JSObject streamData = new JSObject();
                    streamData.put("results", rowsResult);
                    command.call.setKeepAlive(true);
                    command.call.resolve(streamData);

                    rowsResult = new JSONArray();
                    dataSize = 28 - 14;
                }

                JSONArray values = command.executions.getJSONArray(i);
                // Clear reference value in cmd
                command.executions.put(i, null);
                // A missing or out-of-range index at position 0 throws outside the per-statement
                // handler, so it rejects the whole call instead of producing an error entry.
                int statementIndex = values.getInt(0);
                String query = sql[statementIndex];
                try {
                    // Holders are prepared lazily and cached by statement index, so SQL executed
                    // several times is compiled once; all cached holders are closed in the finally
                    // block.
                    StatementHolder statementHolder = statements[statementIndex];
                    if (statementHolder == null) {
                        statementHolder = new StatementHolder(database, query);
                        // Prepare based on operation
                        if (statementHolder.type == 1 || statementHolder.type == 2) {
                            statementHolder.statement = database.compileStatement(query);
                        } else {
                            statementHolder.cursor = (ExtCursor) database.rawQueryWithFactory(
                                    new ExtCursorFactory(),
                                    query, null, null, null);
                            statementHolder.cursor.deactivate();
                        }
                        statements[statementIndex] = statementHolder;
                    }
                    dataSize = executeStatement(command, i, statementHolder, values, rowsResult, dataSize);
                } catch (Throwable ex) {
                    String error = SQLitePluginException.describe(ex);

                    JSObject errorResponse = new JSObject();
                    errorResponse.put("idx", i);
                    errorResponse.put("type", "error");
                    errorResponse.put("message", error);
                    errorResponse.put("statement", query);
                    // Example: a 20-character message for a 30-character statement adds 20 + 54 +
                    // 30 = 104 to the estimate.
                    rowsResult.put(errorResponse);
                    // Estimated size of the error entry
                    dataSize += error.length() + 54 + query.length();
                    // A failed statement causes a rollback in mode 4
                    allSucceeded = false;
                }
            }
            command.executions = null;

            // Mode 2 commits unconditionally, mode 4 commits only if no execution failed, and mode
            // 3 or a failed mode 4 rolls back; mode 1 leaves its transaction open for later
            // batches.
            if (mode == 2 || (mode == 4 && allSucceeded)) {
                try {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (Exception ex) {
                    throw new SQLitePluginException("Failed to commit transaction", ex);
                }
            } else if (mode == 3 || mode == 4) {
                try {
                    database.endTransaction();
                } catch (Exception ex) {
                    throw new SQLitePluginException("Failed to rollback transaction", ex);
                }
            }
            JSObject response = new JSObject();
            response.put("results", rowsResult);
            // keepAlive false marks this as the final frame, holding whatever results came after
            // the last partial send.
            command.call.setKeepAlive(false);
            command.call.resolve(response);
        } finally {
            // Runs on success and failure alike; slots for statements that were never executed are
            // null and skipped.
            for (StatementHolder statement : statements) {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    public final void exportDatabase(StatementCommand cmd) throws SQLitePluginException
    {
        // Checkpointing and vacuuming happen only when the database is open; a closed database
        // file is copied as it is.
        if (database != null) {
            if (database.inTransaction()) {
                // An open transaction rejects the export before anything is copied.
                throw new SQLitePluginException("Failed to export database; A transaction is still active", null);
            }

            try {
                boolean isWalMode;
                try (SQLiteStatement statement = database.compileStatement("PRAGMA journal_mode;")) {
                    // In WAL mode committed pages may still sit in the -wal file rather than in
                    // the main file copied below, so only then is a checkpoint run.
                    isWalMode = "wal".equalsIgnoreCase(statement.simpleQueryForString());
                }
                if (isWalMode) {
                    // TRUNCATE writes all WAL content back into the main file and empties the log;
                    // moveToNext makes the rawQuery actually step the statement.
                    try (Cursor res = database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE);", null)) {
                        res.moveToNext();
                    }
                }
            } catch (Exception ex) {
                Log.w("SQLiteWorker", "Failed to run wal_checkpoint", ex);
            }

            // Failures here and in the checkpoint are only logged, so the copy still runs.
            try (Cursor res = database.rawQuery("VACUUM;", null)) {
                res.moveToNext();
            } catch (Exception ex) {
                Log.w("SQLiteWorker", "Failed to run vacuum", ex);
            }
        }

        try {
            // Only the main database file is copied, not any journal or WAL side files.
            File src = plugin.getContext().getDatabasePath(dbName);
            // Only the path part of the URI is used as the destination.
            File dst = new File(Uri.parse(cmd.uri).getPath());

            // An IOException while opening, reading or writing either file rejects the call.
            copyFile(src, dst);
            cmd.call.resolve();
        } catch (IOException ex) {
            throw new SQLitePluginException("Failed to export database", ex);
        }
    }

    public final void openDatabase(BaseCommand cmd) throws SQLitePluginException
    {
        // Reopening first closes the current handle, rolling back any open transaction; if that
        // close fails, the old handle stays in place and the call rejects.
        if (database != null) {
            try {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            } catch (Exception ex) {
                Log.w("SQLiteWorker", "Failed to rollback previous transaction", ex);
            }
            try {
                database.close();
                database = null;
            } catch (Exception ex) {
                throw new SQLitePluginException("Failed to open database because the previous instance could not be closed", ex);
            }
        }

        try {
            // MODE_PRIVATE creates the file if it is absent, readable only by this app.
            database = plugin.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            cmd.call.resolve();
        } catch (Exception ex) {
            throw new SQLitePluginException("Failed to open database", ex);
        }
    }

    public final void stop()
    {
        // Set before taking the lock so that the run loop sees it as soon as it gets the lock or
        // its next command.
        stopped = true;

        // Without a worker thread, only the flag is set.
        if (thread == null) {
            return;
        }

        // Taking this lock waits for any command running in run to finish, so the database is not
        // closed under it.
        synchronized (this) {
            if (database != null) {
                try {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                } catch (Exception ex) {
                    Log.w("SQLiteWorker", "Failed to rollback transaction", ex);
                }
                database.close();
                database = null;
            }

            // Pending commands are dropped; the single wake-up command lets a blocked take return
            // so run sees stopped and breaks.
            queue.clear();
            // Wake up the worker thread so it can exit
            queue.add(new BaseCommand());
        }
    }

    @Override
    public final void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
        while (true) {
            BaseCommand cmd;
            try {
                // take blocks until a command arrives; an interrupt is logged and the wait
                // resumes, so interrupting the thread does not end the loop.
                cmd = (BaseCommand) queue.take();
            } catch (InterruptedException ex) {
                Log.i("SQLiteWorker", "Interrupted", ex);
                continue;
            }
            if (stopped) {
                break;
            }

            try {
                synchronized (this) {
                    if (stopped) {
                        break;
                    }

                    // Operation codes: 1 open, 2 close, 3 delete, 4 export, 5 batch; any other
                    // code runs nothing.
                    switch (cmd.operation) {
                        case 1:
                            openDatabase(cmd);
                            break;
                        case 2:
                            closeDatabase(cmd);
                            break;
                        case 3:
                            deleteDatabase(cmd);
                            break;
                        case 4:
                            exportDatabase((StatementCommand) cmd);
                            break;
                        case 5:
                            executeBatch((BatchCommand) cmd);
                            break;
                    }
                }
            } catch (Throwable ex) {
                // Any exception from a command rejects its call with the described error; if
                // building that description throws, a plain rejection with the inner message is
                // sent instead.
                Log.e("SQLiteWorker", "Database error", ex);
                try {
                    cmd.call.reject(SQLitePluginException.describe(ex), null, null);
                } catch (Exception innerEx) {
                    Log.e("SQLiteWorker", "Failed to create error object", innerEx);
                    cmd.call.reject("Failed to create error object: " + innerEx.getMessage(), null, null);
                }
            }
            // Close worker if idle
            if (database == null && queue.isEmpty()) {
                // The check is repeated while holding the plugin's lock, so the removal from
                // plugin.workers under dbName and the exit happen together under that lock.
                synchronized (plugin) {
                    if (stopped) {
                        break;
                    }
                    if (database == null && queue.isEmpty()) {
                        plugin.workers.remove(dbName);
                        break;
                    }
                }
            }
        }
    }
}
