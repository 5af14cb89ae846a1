package de.telvito.tislog.mobile;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: launches the app under Robolectric and plays the web page's part. It reads plugin calls, one JSON
 * line {"pluginId":..,"methodName":..,"options":{..}} each, from the file named by -Dcalls, posts each through
 * the bridge as the page does, and prints every answer and event the bridge sends back to the page.
 * Run: mvn -B -q test -Dtest=StartExample -Dcalls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static final long WAIT_MS = 3000;

    private int printed;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null) {
            System.out.println("Name a calls file with -Dcalls=FILE");
            return;
        }
        // The device has a back camera with auto focus
        de.telvito.tislog.mobile.camera.CameraTestSupport.addBackCamera(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_AUTO);
        TestApp app = TestApp.start();
        Bridge bridge = app.bridge();
        System.out.println("Started; plugins: " + bridge.plugins.keySet() + "; page: " + bridge.getWebView().getUrl());
        RecordingWebView page = Shadow.extract(bridge.getWebView());
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            System.out.println("> " + line);
            String callbackId = app.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            long end = System.currentTimeMillis() + WAIT_MS;
            while (app.answers(callbackId).isEmpty() && System.currentTimeMillis() < end) {
                app.idle();
                Thread.sleep(10);
            }
            print(page.scripts);
        }
        app.idle();
        print(page.scripts);
    }

    private void print(List<String> scripts) {
        for (; printed < scripts.size(); printed++) {
            System.out.println("< " + scripts.get(printed));
        }
    }
}
