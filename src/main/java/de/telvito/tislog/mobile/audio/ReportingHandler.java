/*
 * Serves reporting requests from the JavaScript side against a single SQLite-backed store: saving
 * and listing reports and statistics, deleting them by id, listing reports by error code,
 * reporting counts and limits, changing retention settings, and copying the database file out.
 * execute() picks one method by the action code, and each method reads its arguments from the
 * call's JSON data and ends by resolving the call or failing. The store's statCount, reportCount,
 * oldestStatTime and oldestReportTime mirror the tables, so every insert or delete here also
 * updates them inside the same lock. Results are first copied into entry objects under the lock,
 * and the JSON is built after the lock is released.
 */
package de.telvito.tislog.mobile.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.reporting.ReportStore;
import de.telvito.tislog.mobile.reporting.ReportingPlugin;
import de.telvito.tislog.mobile.reporting.RetentionConfig;
import de.telvito.tislog.mobile.reporting.model.ReportEntry;
import de.telvito.tislog.mobile.reporting.model.StatEntry;
import de.telvito.tislog.mobile.util.PluginException;
import de.telvito.tislog.mobile.util.ThrowingTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one reporting plugin action, chosen by the int code, against the shared
 * ReportingPlugin.instance. Every block that touches the database or the store counters locks on that
 * store so counts and rows change together.
 */
public final class ReportingHandler implements ThrowingTask {
    /**
     * Action code that execute() maps to one handler method; any value outside 1 to 10 runs the
     * error-code listing.
     */
    public final int action;
    /**
     * Incoming plugin call; it supplies the arguments, and each handler resolves it exactly once
     * on success.
     */
    public final PluginCall call;

    public ReportingHandler(PluginCall call, int action) {
        this.action = action;
        this.call = call;
    }

    /**
     * Inserts each statistics entry as its own row, so a failed insert does not undo the earlier
     * ones. The call fails only after the whole array has been tried.
     */
    private final void saveStats() throws PluginException, JSONException {
        PluginCall pluginCall = this.call;
        JSONObject jsonArg = pluginCall.getData();
        JSONArray arr = jsonArg.getJSONArray("entries");
        // The array stays reachable through arr, so removing it from the call data does not affect
        // the loop below.
        jsonArg.remove("entries");
        int errorCount = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject entry = arr.getJSONObject(i);
            long timestamp = entry.getLong("timestamp");
            String reason = entry.getString("reason");
            // optString returns an empty string when "data" is absent, while timestamp and reason
            // are required and getLong/getString throw JSONException if they are missing.
            String data = entry.optString("data");
            ReportStore store = ReportingPlugin.instance;
            synchronized (store) {
                ContentValues cv = new ContentValues();
                cv.put("timestamp", timestamp);
                cv.put("reason", reason);
                cv.put("data", data);
                // insert returns the new row id, or -1 on failure, so only a positive result
                // counts as stored.
                if(store.database.insert("statistics", null, cv) > 0) {
                    store.statCount++;
                    long oldest = store.oldestStatTime;
                    // An oldestStatTime below 1 means no statistics are known yet, so the first
                    // stored timestamp becomes the oldest.
                    if(oldest < 1 || timestamp < oldest)
                        store.oldestStatTime = timestamp;
                    // Retention is applied after every successful insert while the lock is still
                    // held, so the counters and the pruned rows stay consistent.
                    store.prune();
                }
                else {
                    Log.e("TISReporting", "Insertion of stat entry failed");

                    errorCount++;
                }
            }
        }
        // For example, 2 failures out of 5 entries yields "Stat insertion failed for 2 of 5
        // entries", and the 3 rows that succeeded stay stored.
        if (errorCount >= 1) {
            StringBuilder message = new StringBuilder("Stat insertion failed for ");
            message.append(errorCount);
            message.append(" of ");
            message.append(arr.length());
            message.append(" entries");
            throw new PluginException(message.toString(), "INTERNAL_ERROR");
        }
        pluginCall.resolve();
    }

    /**
     * Copies the database file to the file path taken from the given URI; only the path part of
     * the URI is used. The copy runs under the store lock, so no other handler here can write
     * during it.
     */
    private final void exportDatabase() throws PluginException, JSONException {
        PluginCall pluginCall = this.call;
        JSONObject jsonArg = pluginCall.getData();
        String uriStr = jsonArg.getString("uri");
        ReportStore store = ReportingPlugin.instance;
        Uri uri = Uri.parse(uriStr);
        File outFile = new File(uri.getPath());
        boolean success = false;
        synchronized (store) {
            try {
                // Flush the write-ahead log into the main file before copying it
                try {
                    // In WAL mode, recent commits may still sit in the -wal file and not yet in
                    // reporting.db, so a plain file copy would miss them.
                    boolean hasWal;
                    try(SQLiteStatement stmt = store.database.compileStatement("PRAGMA journal_mode;")) {
                        hasWal = "wal".equalsIgnoreCase(stmt.simpleQueryForString());
                    }
                    if(hasWal) {
                        try(Cursor checkpoint = store.database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE);", null)) {
                            checkpoint.moveToNext();
                        }
                    }
                }
                catch(Exception ex) {
                    // A failed checkpoint or VACUUM is only logged; the export still goes on,
                    // using whatever the main file holds.
                    Log.w("TISReporting", "Failed to run wal_checkpoint", ex);
                }
                // VACUUM rebuilds the file without free pages, which can shrink the copy. As with
                // the checkpoint, moveToNext forces execution.
                try(Cursor vacuum = store.database.rawQuery("VACUUM;", null)) {
                    vacuum.moveToNext();
                }
                catch(Exception ex) {
                    Log.w("TISReporting", "Failed to run vacuum", ex);
                }

                File dbFile = store.context.getDatabasePath("reporting.db");
                try (FileInputStream inputStream = new FileInputStream(dbFile);
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    // The file is streamed in 64 KiB chunks, and only the bytes actually read are
                    // written, so the last partial chunk is copied exactly.
                    byte[] buf = new byte[65536];
                    while (true) {
                        int bRead = inputStream.read(buf);
                        if (bRead == -1)
                            break;

                        out.write(buf, 0, bRead);
                    }
                }
                // This is reached only once both streams have closed without an IOException, so a
                // partial copy never counts as success.
                success = true;
            } catch (IOException e) {
                Log.e("TISReporting", "Failed to export database", e);
            }
        }

        // The failure is thrown after leaving the synchronized block, so the store lock is not
        // held while the error travels up.
        if(success) {
            pluginCall.resolve();
        }
        else
            throw new PluginException("Export failed", "INTERNAL_ERROR");
    }

    /**
     * Returns every report whose error_code equals any of the given codes, ordered by ascending
     * _id, under "entries".
     */
    private final void listErrorCodeReports() throws JSONException {
        PluginCall pluginCall = this.call;
        JSONObject jsonArg = pluginCall.getData();
        JSONArray arr = jsonArg.getJSONArray("errorCodes");
        String[] errorCodes = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            errorCodes[i] = arr.getString(i);
        }
        JSArray entries = new JSArray();

        ReportStore store = ReportingPlugin.instance;
        List<ReportEntry> resultList;
        synchronized (store) {
            // An empty code list returns no reports at all, rather than running a query without a
            // WHERE clause, which would match every row.
            if(errorCodes.length < 1) {
                resultList = Collections.emptyList();
            } else {
                // The VALUES column name is quoted with backticks because VALUES is an SQL
                // keyword. The column order here must match the cursor indices passed to the
                // ReportEntry constructor.
                String[] columns = {"_id", "timestamp", "level", "tags", "module", "function", "text", "error_code", "`values`"};

                StringBuilder whereClause = new StringBuilder();
                List<String> whereArgs = new ArrayList<>();
                // The codes are bound as ? arguments rather than spliced into the SQL. For
                // ["E1","E2"], the clause becomes "error_code = ? OR error_code = ?" with args E1,
                // E2.
                for (String errorCode : errorCodes) {
                    if(whereClause.length() > 0)
                        whereClause.append(" OR ");

                    whereClause.append("error_code").append(" = ?");
                    whereArgs.add(errorCode);
                }

                Cursor cur = store.database.query("reporting", columns, whereClause.toString(), whereArgs.toArray(new String[0]), null, null, "_id ASC", null);
                resultList = new LinkedList<>();

                try {
                    while (cur.moveToNext()) {
                        ReportEntry entry = new ReportEntry(cur.getInt(0), cur.getLong(1), cur.getInt(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getString(6), cur.getString(7), cur.getString(8));
                        resultList.add(entry);
                    }
                } finally {
                    // The cursor is closed in finally, so a column read that throws still releases
                    // it before the lock is left.
                    cur.close();
                }
            }
        }

        // JSON conversion happens outside the lock, so other handlers are not blocked while the
        // response is built.
        Iterator<ReportEntry> itResult = resultList.iterator();
        while(itResult.hasNext()) {
            ReportEntry entry = itResult.next();
            JSObject report = new JSObject();
            report.put("id", entry.id);
            report.put("timestamp", entry.timestamp);
            report.put("level", entry.level);
            report.put("tags", entry.tags);
            report.put("module", entry.module);
            report.put("function", entry.function);
            report.put("text", entry.text);
            report.put("errorCode", entry.errorCode);
            report.put("values", entry.values);
            entries.put(report);
        }

        JSObject result = new JSObject();
        result.put("entries", entries);
        pluginCall.resolve(result);
    }

    /**
     * Lists reports with an optional timestamp range, paging and sort direction. An argument of 0
     * or lower for min, max, offset or count means no such bound.
     */
    private final void listReports() throws JSONException {
        PluginCall pluginCall = this.call;
        JSONObject args = pluginCall.getData();
        // For example, minTimestamp 1700 becomes "timestamp >= 1700000", matching the millisecond
        // values in the table.
        long minTimestamp = args.optLong("minTimestamp", 0);
        long maxTimestamp = args.optLong("maxTimestamp", 0);
        int offset = args.optInt("offset", 0);
        int maxCount = args.optInt("count", 0);
        boolean ascending = args.optBoolean("ascending", true);
        JSONArray arr = new JSONArray();
        ReportStore store = ReportingPlugin.instance;
        List<ReportEntry> resultList;
        synchronized (store) {
            String[] columns = {"_id", "timestamp", "level", "tags", "module", "function", "text", "error_code", "`values`"};
            // Timestamps are passed in seconds, stored in milliseconds
            StringBuilder sb = new StringBuilder();
            // The bounds are longs from optLong and are placed straight into the SQL, so no user
            // text reaches the clause.
            if(minTimestamp > 0)
                sb.append("timestamp >= ").append(minTimestamp * 1000);
            if(maxTimestamp > 0) {
                if(sb.length() > 0)
                    sb.append(" AND ");
                sb.append("timestamp <= ").append(maxTimestamp * 1000);
            }
            String selection = sb.length() > 0 ? sb.toString() : null;
            // Ordering is by _id and not by timestamp, so rows come back in insertion order even
            // when their timestamps are out of sequence.
            String orderBy = ascending ? "_id ASC" : "_id DESC";

            // LIMIT clause in the form "offset, count"; Long.MAX_VALUE means no limit
            sb.setLength(0);
            // SQLite reads "a, b" as offset a, count b. Examples: offset 20 with count 0 gives
            // "20, 9223372036854775807"; count 10 alone gives "10"; neither gives null, meaning no LIMIT.
            if(offset > 0)
                sb.append(offset).append(", ");
            if(maxCount > 0)
                sb.append(maxCount);
            else if(sb.length() > 0)
                sb.append(Long.MAX_VALUE);
            // An empty builder gives a null limit, which makes query() add no LIMIT clause.
            String limit = sb.length() > 0 ? sb.toString() : null;

            // No selection arguments are needed because the clause holds only numeric literals.
            Cursor cur = store.database.query("reporting", columns, selection, null, null, null, orderBy, limit);
            resultList = new LinkedList<>();

            try {
                while (cur.moveToNext()) {
                    ReportEntry entry = new ReportEntry(cur.getInt(0), cur.getLong(1), cur.getInt(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getString(6), cur.getString(7), cur.getString(8));
                    resultList.add(entry);
                }
            } finally {
                cur.close();
            }
        }

        Iterator<ReportEntry> itResult = resultList.iterator();
        while(itResult.hasNext()) {
            ReportEntry entry = itResult.next();
            JSObject report = new JSObject();
            report.put("id", entry.id);
            report.put("timestamp", entry.timestamp);
            report.put("level", entry.level);
            report.put("tags", entry.tags);
            report.put("module", entry.module);
            report.put("function", entry.function);
            report.put("text", entry.text);
            report.put("errorCode", entry.errorCode);
            report.put("values", entry.values);
            arr.put(report);
        }

        JSObject result = new JSObject();
        result.put("entries", arr);
        pluginCall.resolve(result);
    }

    /**
     * Same filtering, paging and ordering as listReports, applied to the statistics table with its
     * four columns.
     */
    private final void listStats() throws JSONException {
        PluginCall pluginCall = this.call;
        JSONObject args = pluginCall.getData();
        long minTimestamp = args.optLong("minTimestamp", 0);
        long maxTimestamp = args.optLong("maxTimestamp", 0);
        int offset = args.optInt("offset", 0);
        int maxCount = args.optInt("count", 0);
        boolean ascending = args.optBoolean("ascending", true);
        JSONArray arr = new JSONArray();
        ReportStore store = ReportingPlugin.instance;
        List<StatEntry> resultList;
        synchronized (store) {
            String[] columns = {"_id", "timestamp", "reason", "data"};
            // Timestamps are passed in seconds, stored in milliseconds
            StringBuilder sb = new StringBuilder();
            if(minTimestamp > 0)
                sb.append("timestamp >= ").append(minTimestamp * 1000);
            if(maxTimestamp > 0) {
                if(sb.length() > 0)
                    sb.append(" AND ");
                sb.append("timestamp <= ").append(maxTimestamp * 1000);
            }
            String selection = sb.length() > 0 ? sb.toString() : null;
            String orderBy = ascending ? "_id ASC" : "_id DESC";

            // LIMIT clause in the form "offset, count"; Long.MAX_VALUE means no limit
            sb.setLength(0);
            // For example, offset 5 with count 3 gives "5, 3", which skips five rows and returns
            // the next three.
            if(offset > 0)
                sb.append(offset).append(", ");
            if(maxCount > 0)
                sb.append(maxCount);
            else if(sb.length() > 0)
                sb.append(Long.MAX_VALUE);
            String limit = sb.length() > 0 ? sb.toString() : null;

            Cursor cur = store.database.query("statistics", columns, selection, null, null, null, orderBy, limit);
            resultList = new LinkedList<>();

            try {
                while (cur.moveToNext()) {
                    // The column indices follow the columns array: _id, timestamp, reason, data.
                    StatEntry stat = new StatEntry(cur.getInt(0), cur.getLong(1), cur.getString(2), cur.getString(3));
                    resultList.add(stat);
                }
            } finally {
                cur.close();
            }
        }

        Iterator<StatEntry> itResult = resultList.iterator();
        while(itResult.hasNext()) {
            StatEntry stat = itResult.next();
            JSObject item = new JSObject();
            item.put("id", stat.id);
            item.put("timestamp", stat.timestamp);
            item.put("reason", stat.reason);
            item.put("data", stat.data);
            arr.put(item);
        }

        JSObject result = new JSObject();
        result.put("entries", arr);
        pluginCall.resolve(result);
    }

    /**
     * Deletes the statistics rows with the given ids, returns the number removed, and rebuilds the
     * store counters from the table.
     */
    private final void deleteStats() throws JSONException {
        PluginCall pluginCall = this.call;
        JSONArray arr = pluginCall.getData().getJSONArray("ids");
        int length = arr.length();
        int[] ids = new int[length];
        for (int i = 0; i < arr.length(); i++) {
            ids[i] = arr.getInt(i);
        }
        ReportStore store = ReportingPlugin.instance;
        int deletedCount;
        synchronized (store) {
            deletedCount = 0;
            // Delete in batches of at most 100 ids per statement
            for (int start = 0; start < length; start += 100) {
                StringBuilder whereClause = new StringBuilder();
                for (int j = 0; j < 100; j++) {
                    int index = start + j;
                    if (index >= length)
                        break;
                    if (whereClause.length() > 0)
                        whereClause.append(" OR ");
                    // The ids are ints parsed by getInt, so appending them as literals keeps the
                    // clause numeric.
                    whereClause.append("_id").append(" = ").append(ids[index]);
                }
                // delete returns the rows actually removed, so unknown or repeated ids add nothing
                // to deletedCount.
                deletedCount += store.database.delete("statistics", whereClause.toString(), null);
            }

            // statCount is recounted from the table instead of being reduced by deletedCount, so
            // it matches the rows that actually remain.
            Cursor countCur = store.database.rawQuery("SELECT COUNT(*) FROM statistics", null);
            try {
                if (countCur.moveToNext())
                    store.statCount = countCur.getInt(0);
                else
                    store.statCount = 0;
            } finally {
                countCur.close();
            }

            Cursor minCur = store.database.rawQuery("SELECT MIN(timestamp) FROM statistics", null);
            try {
                // MIN over an empty table gives a NULL row and not an empty result, so isNull is
                // what resets oldestStatTime to 0, the "no data" value.
                if (minCur.moveToNext() && !minCur.isNull(0))
                    store.oldestStatTime = minCur.getLong(0);
                else
                    store.oldestStatTime = 0L;
            } finally {
                minCur.close();
            }
        }

        JSObject result = new JSObject();
        result.put("deleted", deletedCount);
        pluginCall.resolve(result);
    }

    /**
     * Mirrors deleteStats for the reporting table, recomputing reportCount and oldestReportTime
     * from what remains.
     */
    private final void deleteReports() throws JSONException {
        PluginCall pluginCall = this.call;
        JSONArray arr = pluginCall.getData().getJSONArray("ids");
        int length = arr.length();
        int[] ids = new int[length];
        for (int i = 0; i < arr.length(); i++) {
            ids[i] = arr.getInt(i);
        }
        ReportStore store = ReportingPlugin.instance;
        int deletedCount;
        synchronized (store) {
            deletedCount = 0;
            // Delete in batches of at most 100 ids per statement
            for (int start = 0; start < length; start += 100) {
                StringBuilder whereClause = new StringBuilder();
                for (int j = 0; j < 100; j++) {
                    int index = start + j;
                    if (index >= length)
                        break;
                    if (whereClause.length() > 0)
                        whereClause.append(" OR ");
                    whereClause.append("_id").append(" = ").append(ids[index]);
                }
                // Each batch holds at most 100 OR terms, so a long id list does not become one
                // oversized WHERE clause.
                deletedCount += store.database.delete("reporting", whereClause.toString(), null);
            }

            Cursor countCur = store.database.rawQuery("SELECT COUNT(*) FROM reporting", null);
            try {
                if (countCur.moveToNext())
                    store.reportCount = countCur.getInt(0);
                else
                    store.reportCount = 0;
            } finally {
                countCur.close();
            }

            Cursor minCur = store.database.rawQuery("SELECT MIN(timestamp) FROM reporting", null);
            try {
                // When no reports are left, oldestReportTime goes back to 0, which saveStats-style
                // checks treat as unset.
                if (minCur.moveToNext() && !minCur.isNull(0))
                    store.oldestReportTime = minCur.getLong(0);
                else
                    store.oldestReportTime = 0L;
            } finally {
                minCur.close();
            }
        }

        JSObject result = new JSObject();
        result.put("deleted", deletedCount);
        pluginCall.resolve(result);
    }

    /**
     * Reports row counts, oldest timestamps, retention limits and the database size in one object,
     * read from the store's fields.
     */
    private final void getStatus() {
        ReportStore store = ReportingPlugin.instance;
        int reportCount = store.reportCount;
        int statCount = store.statCount;
        long oldestReportTime = store.oldestReportTime;
        RetentionConfig config = store.config;
        // The retention times are multiplied by 1000L so the product is computed as a long. For
        // example, 86400 becomes 86400000 and so sits on the same millisecond scale as the
        // timestamps.
        long maxReportTime = config.maxReportTime * 1000L;
        long oldestStatTime = store.oldestStatTime;
        long maxStatTime = config.maxStatTime * 1000L;
        long fileSize = store.getDatabaseSize();
        // maxFileSize is returned unchanged, while fileSize comes from getDatabaseSize().
        long maxFileSize = store.config.maxFileSize;
        JSObject result = new JSObject();
        result.put("reportCount", reportCount);
        result.put("statCount", statCount);
        result.put("oldestReportTime", oldestReportTime);
        result.put("maxReportTime", maxReportTime);
        result.put("oldestStatTime", oldestStatTime);
        result.put("maxStatTime", maxStatTime);
        result.put("fileSize", fileSize);
        result.put("maxFileSize", maxFileSize);
        this.call.resolve(result);
    }

    /**
     * Parses every entry first and then hands the whole array to the store in one insertReports
     * call, which returns how many were stored.
     */
    private final void saveReports() throws JSONException {
        PluginCall pluginCall = this.call;
        JSONObject jsonArg = pluginCall.getData();
        JSONArray arr = jsonArg.getJSONArray("entries");
        jsonArg.remove("entries");
        int length = arr.length();
        ReportEntry[] entries = new ReportEntry[length];
        for (int i = 0; i < length; i++) {
            JSONObject entry = arr.getJSONObject(i);
            long timestamp = entry.getLong("timestamp");
            // timestamp and level are required; the text fields fall back to empty strings through
            // optString.
            int level = entry.getInt("level");
            String tags = entry.optString("tags");
            String module = entry.optString("module");
            String function = entry.optString("function");
            String text = entry.optString("text");
            String errorCode = entry.optString("errorCode");
            String values = entry.optString("values");
            // Id 0 is a placeholder, since the database assigns the real _id when the row is
            // inserted.
            entries[i] = new ReportEntry(0, timestamp, level, tags, module, function, text, errorCode, values);
        }
        int inserted = ReportingPlugin.instance.insertReports(entries);
        // A shortfall is reported by rejecting the call directly, with a count message such as
        // "Report insertion failed for 1 of 4 entries", and not by throwing.
        if (inserted >= length) {
            pluginCall.resolve();
        } else {
            pluginCall.reject("Report insertion failed for " + (length - inserted) + " of " + length + " entries",
                    (String) null, (Exception) null);
        }
    }

    /**
     * Replaces all three retention limits at once; all three keys are required, and a missing one
     * throws before anything is saved or changed.
     */
    private final void setConfig() throws JSONException {
        PluginCall pluginCall = this.call;
        JSONObject jsonArg = pluginCall.getData();
        long maxReportTime = jsonArg.getLong("maxReportTime");
        long maxStatTime = jsonArg.getLong("maxStatTime");
        long maxFileSize = jsonArg.getLong("maxFileSize");
        // A new config object is built and swapped in whole, so readers of store.config never see
        // a mix of old and new limits.
        RetentionConfig config = new RetentionConfig();
        config.maxReportTime = maxReportTime;
        config.maxStatTime = maxStatTime;
        config.maxFileSize = maxFileSize;
        ReportStore store = ReportingPlugin.instance;
        // apply() writes to disk asynchronously, so a crash right after may lose the saved values.
        store.context.getSharedPreferences("reporting", Context.MODE_PRIVATE).edit()
                .putLong("maxReportTime", config.maxReportTime)
                .putLong("maxStatTime", config.maxStatTime)
                .putLong("maxFileSize", config.maxFileSize)
                .apply();
        // The new limits take effect in memory immediately, no matter when the preferences write
        // reaches disk.
        store.config = config;
        pluginCall.resolve();
    }

    /**
     * Returns a fixed version string under "version"; it has no inputs and no store access.
     */
    private final void getVersion() {
        JSObject result = new JSObject();
        result.put("version", "9.08.02");
        this.call.resolve(result);
    }

    @Override
    public final void execute() throws PluginException, JSONException {
        // Codes 1–10 map in order to: list reports, delete stats, status, save reports, set
        // config, delete reports, version, list stats, save stats and export. Any other code,
        // including 0 and negative values, lists reports by error code.
        switch (this.action) {
            case 1:
                listReports();
                return;
            case 2:
                deleteStats();
                return;
            case 3:
                getStatus();
                return;
            case 4:
                saveReports();
                return;
            case 5:
                setConfig();
                return;
            case 6:
                deleteReports();
                return;
            case 7:
                getVersion();
                return;
            case 8:
                listStats();
                return;
            case 9:
                saveStats();
                return;
            case 10:
                exportDatabase();
                return;
            default:
                listErrorCodeReports();
                return;
        }
    }
}
