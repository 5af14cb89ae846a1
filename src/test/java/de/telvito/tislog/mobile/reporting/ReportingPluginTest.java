/*
 * Drives the Reporting plugin through bridge calls against the report store. It checks inserting,
 * querying, searching, deleting and sizing of reports and stats, plus configure, export and
 * pruning. It also checks that ReportingDispatcher's queued reports land in the same store. The
 * setup clears the static store, dispatcher store and plugin instance, so each test gets objects
 * bound to its own app. It then flushes, so that start-up reports are stored before a test takes
 * its baseline. Time values are built from now, which is read after start-up.
 */
package de.telvito.tislog.mobile.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.util.AppStatics;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportingPluginTest {

    private TestApp app;
    private long now;

    @Before
    public void start() {
        // A store of an earlier test would point at that test's files
        ReportStore.instance = null;
        ReportingDispatcher.store = null;
        // The plugin instance is static as well; the size-pruning test resets fields on it, so it
        // must be the instance this test's app created.
        ReportingPlugin.instance = null;
        app = TestApp.start();
        // The ANR detector runs across tests: its report must not land among the rows these tests count
        AppStatics.anrReport = () -> { };
        // Flushing before now is read means the start-up reports are already stored, so later
        // counts such as reportCount only change through the test's own calls.
        ReportingDispatcher.flush();
        now = System.currentTimeMillis();
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = app.call("Reporting", method, new JSONObject(options));
        // Every helper call must succeed; the full answer is the failure message, so a rejected
        // call shows its error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private JSONArray entries(String method, String options) throws Exception {
        return call(method, options).getJSONArray("entries");
    }

    /** Reports at now-50 s, now-40 s and now-30 s, with error codes E1, E2, E1. */
    private void insertThree() throws Exception {
        // The options use lenient JSON (unquoted keys, single quotes), which org.json parses. Tags
        // and values are passed as strings that hold JSON, and they come back as those same
        // strings.
        call("insertReports", "{entries:[{timestamp:" + (now - 50000) + ",level:2,module:'m',text:'a',errorCode:'E1'},"
                + "{timestamp:" + (now - 40000) + ",level:3,tags:'[\"t\"]',function:'f',text:'b',errorCode:'E2',values:'{}'},"
                + "{timestamp:" + (now - 30000) + ",level:4,text:'c',errorCode:'E1'}]}");
    }

    private static String texts(JSONArray entries) throws Exception {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            texts.append(entries.getJSONObject(i).getString("text"));
        }
        return texts.toString();
    }

    @Test
    public void insertReportsAndGetReportEntries() throws Exception {
        insertThree();
        // maxTimestamp is in seconds while entry timestamps are in milliseconds. Dividing
        // now-35000 by 1000 keeps a (now-50 s) and b (now-40 s) but not c (now-30 s), so the
        // default ascending order gives "ab". Each bound lies at least 5 s from an entry, so the
        // truncating division cannot move an entry across it.
        long max = (now - 35000) / 1000;
        assertEquals("ab", texts(entries("getReportEntries", "{maxTimestamp:" + max + "}")));
        // A minTimestamp of (now-45000)/1000 drops a, leaving "b".
        assertEquals("b", texts(entries("getReportEntries", "{maxTimestamp:" + max + ",minTimestamp:" + (now - 45000) / 1000 + "}")));
        assertEquals("ba", texts(entries("getReportEntries", "{maxTimestamp:" + max + ",ascending:false}")));
        // offset 1 skips a, and count 1 stops after b.
        assertEquals("b", texts(entries("getReportEntries", "{maxTimestamp:" + max + ",offset:1,count:1}")));

        JSONObject b = entries("getReportEntries", "{maxTimestamp:" + max + ",offset:1}").getJSONObject(0);
        assertEquals(now - 40000, b.getLong("timestamp"));
        assertEquals(3, b.getInt("level"));
        assertEquals("[\"t\"]", b.getString("tags"));
        // b was inserted without a module and comes back with an empty string, not a missing key.
        assertEquals("", b.getString("module"));
        assertEquals("f", b.getString("function"));
        assertEquals("E2", b.getString("errorCode"));
        assertEquals("{}", b.getString("values"));
    }

    @Test
    public void insertReportsRejectsBadEntries() throws Exception {
        // An entry without level, or without timestamp, fails the whole call, and the search
        // afterwards finds neither entry.
        JSONObject noLevel = app.call("Reporting", "insertReports", new JSONObject("{entries:[{timestamp:" + now + ",text:'x'}]}"));
        assertFalse(noLevel.getBoolean("success"));
        JSONObject noTimestamp = app.call("Reporting", "insertReports", new JSONObject("{entries:[{level:1,text:'x'}]}"));
        assertFalse(noTimestamp.getBoolean("success"));
        assertEquals(0, entries("searchReportEntries", "{errorCodes:['']}").length());

        // The text is 1 MiB plus one character, one over the limit. Only that entry fails: the
        // message counts 1 of 2, and the small entry is still stored, so insertion is per entry,
        // not all or nothing.
        String big = new String(new char[1024 * 1024 + 1]).replace('\0', 'x');
        JSONObject tooLarge = app.call("Reporting", "insertReports", new JSONObject()
                .put("entries", new JSONArray().put(new JSONObject().put("timestamp", now).put("level", 1).put("text", big))
                        .put(new JSONObject().put("timestamp", now).put("level", 1).put("text", "small").put("errorCode", "S"))));
        assertEquals("Report insertion failed for 1 of 2 entries", tooLarge.getJSONObject("error").getString("message"));
        assertEquals("small", texts(entries("searchReportEntries", "{errorCodes:['S']}")));
    }

    @Test
    public void searchReportEntriesByErrorCode() throws Exception {
        insertThree();
        // E1 matches a and c. Several codes match any of them, and results stay in timestamp order
        // whatever order the codes are listed in. An empty code list finds nothing.
        assertEquals("ac", texts(entries("searchReportEntries", "{errorCodes:['E1']}")));
        assertEquals("abc", texts(entries("searchReportEntries", "{errorCodes:['E2','E1']}")));
        assertEquals(0, entries("searchReportEntries", "{errorCodes:[]}").length());
    }

    @Test
    public void deleteReportEntriesRecounts() throws Exception {
        insertThree();
        JSONArray found = entries("searchReportEntries", "{errorCodes:['E1','E2']}");
        int before = call("getSize", "{}").getInt("reportCount");
        // Deletes a and c plus an id that does not exist; deleted is 2, so unknown ids are skipped
        // without failing. before includes start-up reports, so reportCount is checked relative to
        // it, and the oldest report can be no older than b once a is gone.
        JSONObject deleted = call("deleteReportEntries", "{ids:[" + found.getJSONObject(0).getInt("id") + ","
                + found.getJSONObject(2).getInt("id") + ",999999]}");
        assertEquals(2, deleted.getInt("deleted"));
        assertEquals("b", texts(entries("searchReportEntries", "{errorCodes:['E1','E2']}")));
        JSONObject size = call("getSize", "{}");
        assertEquals(before - 2, size.getInt("reportCount"));
        assertTrue(size.getLong("oldestReportTime") >= now - 40000);
    }

    @Test
    public void insertGetAndDeleteStats() throws Exception {
        // r2 has no data field. The order is ascending by default, so r1 comes first, and
        // descending with count 1 gives r2 alone.
        call("insertStats", "{entries:[{timestamp:" + (now - 2000) + ",reason:'r1',data:'d1'},{timestamp:" + now + ",reason:'r2'}]}");
        JSONArray stats = entries("getStatEntries", "{}");
        assertEquals(2, stats.length());
        assertEquals("r1", stats.getJSONObject(0).getString("reason"));
        assertEquals("d1", stats.getJSONObject(0).getString("data"));
        assertEquals(now, stats.getJSONObject(1).getLong("timestamp"));
        assertEquals("r2", entries("getStatEntries", "{ascending:false,count:1}").getJSONObject(0).getString("reason"));
        assertEquals(2, call("getSize", "{}").getInt("statCount"));

        // After deleting r1, one stat is left and the oldest stat time is r2's timestamp, now.
        assertEquals(1, call("deleteStatEntries", "{ids:[" + stats.getJSONObject(0).getInt("id") + "]}").getInt("deleted"));
        JSONObject size = call("getSize", "{}");
        assertEquals(1, size.getInt("statCount"));
        assertEquals(now, size.getLong("oldestStatTime"));
    }

    @Test
    public void getSizeAndConfigure() throws Exception {
        JSONObject size = call("getSize", "{}");
        // The defaults are 14 days in milliseconds and 128 MiB.
        assertEquals(14L * 24 * 60 * 60 * 1000, size.getLong("maxReportTime"));
        assertEquals(128L * 1024 * 1024, size.getLong("maxFileSize"));
        assertTrue(size.getLong("fileSize") > 0);

        // configure takes times in seconds and the size in bytes, and getSize reports times in
        // milliseconds: 3600 becomes 3600000. RetentionConfig.load still holds 60 seconds, so the
        // setting is stored with the app, not only in memory.
        call("configure", "{maxReportTime:3600,maxStatTime:60,maxFileSize:1000000}");
        size = call("getSize", "{}");
        assertEquals(3600000, size.getLong("maxReportTime"));
        assertEquals(60000, size.getLong("maxStatTime"));
        assertEquals(1000000, size.getLong("maxFileSize"));
        assertEquals(60, RetentionConfig.load(app.activity).maxStatTime);
    }

    @Test
    public void getLibVersion() throws Exception {
        assertEquals("9.08.02", call("getLibVersion", "{}").getString("version"));
    }

    @Test
    public void exportCopiesTheDatabase() throws Exception {
        insertThree();
        File target = new File(app.activity.getCacheDir(), "reports.db");
        // The export target is given as a file URI. The copy is opened read only and must hold the
        // reporting table with both E1 rows.
        call("export", "{uri:'file://" + target.getAbsolutePath() + "'}");
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(2, DatabaseUtils.longForQuery(copy, "SELECT COUNT(*) FROM reporting WHERE error_code = 'E1'", null));
        }
    }

    @Test
    public void anEnqueuedReportIsFlushedInTheBackground() throws Exception {
        // No flush here: the test polls the newest entry every 10 ms for up to 5 s, waiting for
        // the background writer to store it.
        ReportingDispatcher.log(2, "net", "test/Dispatcher", "log", "background");
        long end = System.currentTimeMillis() + 5000;
        String text = "";
        while (!text.equals("background") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            text = entries("getReportEntries", "{ascending:false,count:1}").getJSONObject(0).getString("text");
        }
        assertEquals("background", text);
    }

    @Test
    public void dispatcherReportsLandInTheStore() throws Exception {
        ReportingDispatcher.log(2, "net", "test/Dispatcher", "log", "logged");
        ReportingDispatcher.enqueueReport(4, "camera", "test/Dispatcher", "enqueue", "enqueued", new JSObject().put("k", 1));
        // flush forces both reports to be written now. The second argument is stored as a
        // one-element JSON tags array, and values only appear when they are given.
        ReportingDispatcher.flush();
        JSONArray found = entries("getReportEntries", "{ascending:false,count:2}");
        JSONObject enqueued = found.getJSONObject(0);
        assertEquals("enqueued", enqueued.getString("text"));
        assertEquals("[\"camera\"]", enqueued.getString("tags"));
        assertEquals("test/Dispatcher", enqueued.getString("module"));
        assertEquals("enqueue", enqueued.getString("function"));
        assertEquals("{\"k\":1}", enqueued.getString("values"));
        // The timestamp is set at enqueue time, so it must lie within a minute of now.
        assertTrue(Math.abs(enqueued.getLong("timestamp") - now) < 60000);
        JSONObject logged = found.getJSONObject(1);
        assertEquals("logged", logged.getString("text"));
        assertEquals("[\"net\"]", logged.getString("tags"));
        assertFalse(logged.has("values"));
    }

    @Test
    public void pruneDropsReportsAndStatsOlderThanTheirMaximumAge() throws Exception {
        // With 60-second maximum ages, the report and stat at now-120 s are pruned when the
        // inserts are made, and those at now-30 s are kept.
        call("configure", "{maxReportTime:60,maxStatTime:60,maxFileSize:0}");
        call("insertReports", "{entries:[{timestamp:" + (now - 120000) + ",level:1,text:'old',errorCode:'A'},"
                + "{timestamp:" + (now - 30000) + ",level:1,text:'new',errorCode:'A'}]}");
        assertEquals("new", texts(entries("searchReportEntries", "{errorCodes:['A']}")));

        call("insertStats", "{entries:[{timestamp:" + (now - 120000) + ",reason:'old'},{timestamp:" + (now - 30000) + ",reason:'new'}]}");
        JSONArray stats = entries("getStatEntries", "{}");
        assertEquals(1, stats.length());
        assertEquals("new", stats.getJSONObject(0).getString("reason"));
    }

    @Test
    public void pruneDropsTheOldestNinetyPercentOverTheFileSize() throws Exception {
        call("insertStats", "{entries:[{timestamp:" + now + ",reason:'s'}]}");
        JSONArray ten = new JSONArray();
        for (int i = 0; i < 10; i++) {
            ten.put(new JSONObject().put("timestamp", now).put("level", 1).put("text", "r" + i).put("errorCode", "Z"));
        }
        // A one-byte file limit makes every size check prune. Zero ages are set as well.
        call("configure", "{maxReportTime:0,maxStatTime:0,maxFileSize:1}");
        // The size is checked at most every 30 minutes; the app's start-up reports had the first check
        ReportingPlugin.instance.lastSizePruneMillis = 0;
        ReportingPlugin.instance.lastSizeCheckMillis = 0;
        // others holds the start-up reports still present, taken after configure and before the
        // ten inserts.
        int others = call("getSize", "{}").getInt("reportCount");
        app.call("Reporting", "insertReports", new JSONObject().put("entries", ten));

        JSONObject size = call("getSize", "{}");
        // The oldest nine tenths are dropped with integer division; for example, with others = 5
        // there are 15 reports, 15 * 9 / 10 = 13 go and 2 stay. The reports are the newest ones,
        // so the Z search ends with r9.
        assertEquals(others + 10 - (others + 10) * 9 / 10, size.getInt("reportCount"));
        assertTrue(texts(entries("searchReportEntries", "{errorCodes:['Z']}")).endsWith("r9"));
        // 1 * 9 / 10 is 0: no count limit, so every stat goes
        assertEquals(0, size.getInt("statCount"));
    }
}
