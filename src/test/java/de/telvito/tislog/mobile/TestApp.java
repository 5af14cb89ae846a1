/*
 * Drives the app's activity under Robolectric the way its web page would. post builds the JSON
 * message the page sends and hands it to the "androidBridge" JavaScript interface. The bridge
 * answers by evaluating fromNative scripts on the WebView, which RecordingWebView records. answers
 * parses those scripts back and filters them by callback id. Work the bridge queues runs only when
 * idle drains the plugins' looper and the main looper, so await alternates idle with short sleeps.
 * Static helpers build JSON options, split answers into data or error, and read the stored report
 * texts.
 */
package de.telvito.tislog.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import de.telvito.tislog.mobile.app.MobiApp;
import de.telvito.tislog.mobile.reporting.ReportStore;
import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric and plays the web page's part: posts plugin calls through the bridge's
 * JavaScript interface and reads the answers the bridge sends back to the page.
 */
public final class TestApp {

    /**
     * Start of each script the bridge sends to the page; the JSON answer lies between this prefix
     * and the final closing parenthesis.
     */
    private static final String PREFIX = "window.Capacitor.fromNative(";

    public final ActivityController<MobiApp> controller;
    public final MobiApp activity;
    /**
     * Counter for callback ids, kept per instance, so a second TestApp also starts at "cb1".
     */
    private int nextCallbackId;

    private TestApp(ActivityController<MobiApp> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static TestApp start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MobiApp.class));
    }

    /** Starts MobiApp with the intent; the Application is up already. */
    public static TestApp start(Intent intent) {
        // On a device the app's uid maps to its package, and there is a shared storage
        ShadowEnvironment.addExternalDir("storage");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setPackagesForUid(application.getApplicationInfo().uid, application.getPackageName());
        // setup() drives the activity through its start-up lifecycle; the idle that follows runs
        // what that start queued on both loopers before the app is returned.
        TestApp app = new TestApp(Robolectric.buildActivity(MobiApp.class, intent).setup());
        app.idle();
        return app;
    }

    public Bridge bridge() {
        return activity.bridge;
    }

    /** Posts a call as the page does and returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) {
        // Ids run "cb1", "cb2", ... in post order, which keeps them unique within one TestApp.
        String callbackId = "cb" + (++nextCallbackId);
        try {
            JSONObject message = new JSONObject()
                    .put("callbackId", callbackId)
                    .put("pluginId", pluginId)
                    .put("methodName", methodName)
                    .put("options", options == null ? new JSONObject() : options);
            // The handler is fetched from the WebView's shadow on every post, so it always matches
            // the current bridge.
            MessageHandler handler = (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (JSONException ex) {
            throw new AssertionError(ex);
        }
        return callbackId;
    }

    /** Posts a call and returns the first answer the page gets for it. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) {
        // Fails the test through await if no answer arrives within ten seconds.
        return await(post(pluginId, methodName, options));
    }

    /** Adds a page listener for the plugin's event and returns its callback id. */
    public String listen(String pluginId, String eventName) {
        try {
            String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
            // Runs the queued addListener before returning, so an event the caller triggers next
            // finds the listener registered.
            idle();
            return callbackId;
        } catch (JSONException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Every answer the page got for the callback so far. */
    public List<JSONObject> answers(String callbackId) {
        // The whole script list is rescanned each time, so the result is cumulative and in send
        // order; a listener's id collects one answer per event.
        List<JSONObject> answers = new ArrayList<>();
        RecordingWebView webView = Shadow.extract(bridge().getWebView());
        for (String script : webView.scripts) {
            if (script.startsWith(PREFIX)) {
                try {
                    // Drops the prefix and the last character. For example,
                    // "window.Capacitor.fromNative({...})" yields the inner object; a prefixed
                    // script without valid JSON fails the test.
                    JSONObject answer = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
                    if (callbackId.equals(answer.getString("callbackId"))) {
                        answers.add(answer);
                    }
                } catch (JSONException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
        return answers;
    }

    /** Waits up to ten seconds for the first answer to the callback. */
    public JSONObject await(String callbackId) {
        // Wall-clock deadline; idle only runs what is already queued, so threads of the app get
        // real time through the 10 ms sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            List<JSONObject> answers = answers(callbackId);
            if (!answers.isEmpty()) {
                return answers.get(0);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        // fail throws, so the null return is never reached.
        fail("No answer for " + callbackId);
        return null;
    }

    /** The texts of the stored reports, oldest first, once the queued ones are stored. */
    public static List<String> reportTexts() {
        // Flushing first makes reports that are still queued appear in the query.
        ReportingDispatcher.flush();
        List<String> texts = new ArrayList<>();
        // Ordering by _id gives insertion order; the cursor closes with the try block.
        try (Cursor cursor = ReportStore.instance.database.rawQuery("SELECT text FROM reporting ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(0));
            }
        }
        return texts;
    }

    /** A JSON object of the keys and values. */
    public static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            // Reads pairs: json("x", 10, "y", 20) gives {"x":10,"y":20}. An odd count throws
            // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object;
        } catch (JSONException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The data of a resolved answer; fails on a rejected one. */
    public static JSONObject resolved(JSONObject answer) throws JSONException {
        // The assertion message shows the whole answer, so a failing test prints the rejection.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** The error {message, code} of a rejected answer; fails on a resolved one. */
    public static JSONObject rejected(JSONObject answer) throws JSONException {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error");
    }

    /** Runs what is queued on the plugins' thread and on the main thread. */
    public void idle() {
        // The plugins' looper runs first, then the main one; a task the main thread posts back to
        // the plugins' thread waits for the next idle.
        shadowOf(bridge().handlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
