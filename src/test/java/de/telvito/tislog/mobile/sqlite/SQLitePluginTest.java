/*
 * Tests the SQLite plugin's per-database workers through bridge calls on a database named t.db.
 * open starts a worker, execute runs a batch and close or delete ends it; execute without an open
 * worker fails with ILLEGAL_STATE. In each execute call, statements is a list of SQL strings and
 * executions is a list of arrays. Each array holds a statement index followed by that statement's
 * bindings, and each execution yields one result. Large query results arrive as several answers to
 * one call, and destroying the activity must stop every worker thread.
 */
package de.telvito.tislog.mobile.sqlite;

import static de.telvito.tislog.mobile.TestApp.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import de.telvito.tislog.mobile.TestApp;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLitePluginTest {

    private TestApp app;

    @Before
    public void start() {
        app = TestApp.start();
    }

    private JSONObject call(String method, String options) throws Exception {
        return app.call("SQLite", method, new JSONObject(options));
    }

    private JSONArray execute(int mode, String statements, String executions) throws Exception {
        // resolved unwraps a successful answer, so a failed batch call breaks the test at this
        // point.
        return resolved(call("execute", "{name:'t.db',mode:" + mode + ",statements:" + statements
                + ",executions:" + executions + "}")).getJSONArray("results");
    }

    private void openWithTable() throws Exception {
        resolved(call("open", "{name:'t.db'}"));
        // Column c has no declared type, so it stores the bound values as they are, nulls
        // included.
        execute(4, "['CREATE TABLE t(a INTEGER, b TEXT, c, d REAL)']", "[[0]]");
    }

    @Test
    public void openExecuteAndClose() throws Exception {
        openWithTable();
        // Execution [0,1,'x',null,1.5] inserts row 1 (insertId 1), and the next inserts row 2
        // (insertId 2). [1,'z',2] sets b to 'z' where a is 2 (rowsAffected 1), and [2] runs the
        // select. idx is the position of the execution, so the query's idx is 3.
        JSONArray results = execute(4, "['INSERT INTO t VALUES(?,?,?,?)','UPDATE t SET b=? WHERE a=?','SELECT * FROM t ORDER BY a']",
                "[[0,1,'x',null,1.5],[0,2,'y',null,2.5],[1,'z',2],[2]]");
        assertEquals(1, results.getJSONObject(0).getLong("insertId"));
        assertEquals(2, results.getJSONObject(1).getLong("insertId"));
        assertEquals(1, results.getJSONObject(2).getInt("rowsAffected"));
        JSONObject query = results.getJSONObject(3);
        assertEquals(3, query.getInt("idx"));
        assertEquals("success", query.getString("type"));
        assertEquals("[{\"a\":1,\"b\":\"x\",\"c\":null,\"d\":1.5},{\"a\":2,\"b\":\"z\",\"c\":null,\"d\":2.5}]",
                query.getJSONArray("rows").toString());

        resolved(call("close", "{name:'t.db'}"));
        // After close, execute resolves with success false, and the message says the database is
        // closed.
        JSONObject afterClose = call("execute", "{name:'t.db',mode:4,statements:['SELECT 1'],executions:[[0]]}");
        assertFalse(afterClose.getBoolean("success"));
        assertTrue(afterClose.toString(), afterClose.getJSONObject("error").getString("message").contains("Database is closed"));
    }

    @Test
    public void executeWithoutOpenDatabaseIsIllegalState() throws Exception {
        JSONObject answer = call("execute", "{name:'none.db',mode:4,statements:['SELECT 1'],executions:[[0]]}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("ILLEGAL_STATE", answer.getJSONObject("error").getString("code"));
        // A database that was never opened has no worker, so the error code is ILLEGAL_STATE with
        // this exact message.
        assertEquals("Failed to execute; Database is closed (Worker is not started)", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void aFailingStatementRollsBackMode4() throws Exception {
        openWithTable();
        // The second statement fails; its result carries the statement text and the SQLite
        // message. The first insert reported success, yet the count afterwards is 0, so mode 4
        // rolls back the whole batch.
        JSONArray results = execute(4, "['INSERT INTO t(a) VALUES(1)','INSERT INTO missing VALUES(1)']", "[[0],[1]]");
        assertEquals("success", results.getJSONObject(0).getString("type"));
        JSONObject error = results.getJSONObject(1);
        assertEquals("error", error.getString("type"));
        assertEquals("INSERT INTO missing VALUES(1)", error.getString("statement"));
        assertTrue(error.getString("message").contains("missing"));

        JSONArray count = execute(4, "['SELECT COUNT(*) AS n FROM t']", "[[0]]");
        assertEquals(0, count.getJSONObject(0).getJSONArray("rows").getJSONObject(0).getInt("n"));
    }

    @Test
    public void theSameSelectRunsAgainWithOtherBindings() throws Exception {
        openWithTable();
        execute(4, "['INSERT INTO t(a) VALUES(?)']", "[[0,1],[0,2]]");
        // Both executions use statement 0 with bindings 1 and 2, giving rows 1 and 2, then row 2
        // alone.
        JSONArray results = execute(4, "['SELECT a FROM t WHERE a >= ? ORDER BY a']", "[[0,1],[0,2]]");
        assertEquals("[{\"a\":1},{\"a\":2}]", results.getJSONObject(0).getJSONArray("rows").toString());
        assertEquals("[{\"a\":2}]", results.getJSONObject(1).getJSONArray("rows").toString());
    }

    @Test
    public void aLargeResultStreamsInFrames() throws Exception {
        openWithTable();
        // Three rows of 600000 characters each make the result large enough to be sent in more
        // than one frame.
        String text = new String(new char[600000]).replace('\0', 'x');
        execute(4, "['INSERT INTO t(a, b) VALUES(?,?)']", "[[0,1,'" + text + "'],[0,2,'" + text + "'],[0,3,'" + text + "']]");

        // post returns the call id without waiting. The loop then idles for up to 10 s until two
        // answers exist: a "stream" frame with rows 1 and 2, and a final "success" frame with row
        // 3.
        String id = app.post("SQLite", "execute", new JSONObject("{name:'t.db',mode:4,statements:['SELECT a, b FROM t'],executions:[[0]]}"));
        app.await(id);
        long end = System.currentTimeMillis() + 10000;
        List<JSONObject> frames = app.answers(id);
        while (frames.size() < 2 && System.currentTimeMillis() < end) {
            app.idle();
            frames = app.answers(id);
        }
        assertEquals(2, frames.size());
        JSONObject first = resolved(frames.get(0)).getJSONArray("results").getJSONObject(0);
        JSONObject last = resolved(frames.get(1)).getJSONArray("results").getJSONObject(0);
        assertEquals("stream", first.getString("type"));
        assertEquals(2, first.getJSONArray("rows").length());
        assertEquals("success", last.getString("type"));
        assertEquals(3, last.getJSONArray("rows").getJSONObject(0).getInt("a"));
    }

    @Test
    public void exportCopiesTheDatabase() throws Exception {
        openWithTable();
        execute(4, "['INSERT INTO t(a) VALUES(7)']", "[[0]]");
        File target = new File(app.activity.getCacheDir(), "export.db");
        // The copy is opened read only and must contain the inserted value 7, so the export
        // includes the data written before it.
        resolved(call("export", "{name:'t.db',uri:'file://" + target.getAbsolutePath() + "'}"));

        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(7, android.database.DatabaseUtils.longForQuery(copy, "SELECT a FROM t", null));
        }
    }

    @Test
    public void deleteRemovesTheDatabaseFile() throws Exception {
        openWithTable();
        assertTrue(app.activity.getDatabasePath("t.db").exists());
        resolved(call("delete", "{name:'t.db'}"));
        assertFalse(app.activity.getDatabasePath("t.db").exists());
        // Nothing left to delete
        JSONObject again = call("delete", "{name:'t.db'}");
        // A second delete finds no file and fails with this message.
        assertEquals("Failed to delete database file", again.getJSONObject("error").getString("message"));
    }

    @Test
    public void destroyStopsEveryWorker() throws Exception {
        openWithTable();
        SQLitePlugin plugin = (SQLitePlugin) app.bridge().getPlugin("SQLite").getInstance();
        // workers is keyed by database name. destroy must empty it, mark each worker as stopped,
        // and let its thread end within the 5 s join.
        SQLiteWorker worker = plugin.workers.get("t.db");
        app.controller.destroy();
        assertTrue(plugin.workers.isEmpty());
        assertTrue(worker.stopped);
        worker.thread.join(5000);
        assertFalse(worker.thread.isAlive());
    }
}
