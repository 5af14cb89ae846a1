/*
 * Runs a scripted session against the app in Robolectric, with this test standing in for the web
 * page. Each non-blank line of the calls file becomes one bridge call. Its answer is awaited by
 * stepping simulated device time, and the data keys of every answer are remembered so that later
 * calls can refer to them. Output goes to standard out: one "> " line per call and one "< " line
 * per script the bridge evaluated on the page. A running index makes sure each script is printed
 * once. The simulated camera and media are set up before the app starts, and after the last call
 * time keeps stepping so that late events still appear.
 */
package de.telvito.tislog.mobile;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: launches the app under Robolectric and plays the web page's part. It reads plugin calls, one JSON
 * line {"pluginId":..,"methodName":..,"options":{..}} each, from the file named by -Dcalls, posts each through
 * the bridge as the page does, and prints every answer and event the bridge sends back to the page. An option
 * "$key" takes the value of key from an earlier answer (such as an Audio player's "$id"). It also plays the
 * device's part (SimulatedDevice): time passes while it waits, the camera takes pictures and sounds play.
 * Run: mvn -B -q test -Dtest=StartExample -Dcalls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimulatedDevice.QueuedImageReader.class, SimulatedDevice.LegacyCamera.class, SimulatedDevice.CaptureSession.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /** The device time a call may take to answer, and that passes after the last call for the events that follow. */
    private static final long WAIT_MS = 15000;
    // Device time stepped after the last call: at 10 ms a step that is 200 steps, each also
    // sleeping 10 ms of wall time.
    private static final long SETTLE_MS = 2000;
    // One step of device time; a call's wait of WAIT_MS is therefore at most 1500 steps.
    private static final long STEP_MS = 10;

    // Index of the first page script not printed yet; it only grows, so print shows each script
    // once even though page.scripts keeps every script since the start.
    private int printed;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        // Without -Dcalls the test prints a hint and passes, so a plain test run is not held up.
        if (file == null) {
            System.out.println("Name a calls file with -Dcalls=FILE");
            return;
        }
        // The device has a back camera with auto focus, and plays sounds
        SimulatedDevice.addBackCamera(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_AUTO);
        SimulatedDevice.playableMedia();
        TestApp app = TestApp.start();
        Bridge bridge = app.bridge();
        System.out.println("Started; plugins: " + bridge.plugins.keySet() + "; page: " + bridge.getWebView().getUrl());
        RecordingWebView page = Shadow.extract(bridge.getWebView());
        // Data keys from all answers so far; a later answer with the same key overwrites the
        // earlier value, so "$id" refers to the most recent one.
        JSONObject known = new JSONObject();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            // A call without options gets an empty object, so the substitution loop and post need
            // no null case.
            JSONObject options = call.has("options") ? call.getJSONObject("options") : new JSONObject();
            for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString renders non-string values as text. Only values starting with "$" whose
                // rest is a known key are replaced. For example, {"player":"$id"} after an answer
                // with data {"id":3} becomes {"player":3}, while an unknown "$name" stays as the
                // literal string.
                String value = options.optString(key);
                if (value.startsWith("$") && known.has(value.substring(1))) {
                    options.put(key, known.get(value.substring(1)));
                }
            }
            System.out.println("> " + call);
            String callbackId = app.post(call.getString("pluginId"), call.getString("methodName"), options);
            // A listener's answers are the events that come later: no wait for them
            boolean listener = "addListener".equals(call.getString("methodName"));
            // Steps time until the call has any answer, up to WAIT_MS; a call that never answers
            // is passed over after 1500 steps without failing the run.
            for (long waited = 0; !listener && app.answers(callbackId).isEmpty() && waited < WAIT_MS; waited += STEP_MS) {
                passTime(app);
            }
            // An answer without a data object, such as a rejection carrying an error, adds nothing
            // to known.
            for (JSONObject answer : app.answers(callbackId)) {
                JSONObject data = answer.optJSONObject("data");
                for (Iterator<String> keys = data != null ? data.keys() : Collections.emptyIterator(); keys.hasNext(); ) {
                    String key = keys.next();
                    known.put(key, data.get(key));
                }
            }
            // Prints what the page received during this call's wait before the next line is read.
            print(page.scripts);
        }
        // Settling after the last call prints scripts step by step, so events appear as they
        // arrive rather than all at the end.
        for (long waited = 0; waited < SETTLE_MS; waited += STEP_MS) {
            passTime(app);
            print(page.scripts);
        }
    }

    /** A step of device time, at the pace of the wall clock so the app's own threads keep up. */
    private static void passTime(TestApp app) throws InterruptedException {
        // Device time moves first, then the wall-clock sleep gives the app's own threads time to
        // react to it.
        SimulatedDevice.passTime(app, STEP_MS);
        Thread.sleep(STEP_MS);
    }

    private void print(List<String> scripts) {
        for (; printed < scripts.size(); printed++) {
            System.out.println("< " + scripts.get(printed));
        }
    }
}
