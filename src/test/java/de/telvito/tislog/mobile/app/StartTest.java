/*
 * Starts the app under Robolectric and checks that the bridge registered the App plugin and loaded
 * the local start page. It then calls App.getVersion and expects a successful answer that names
 * the vehicleCheck package.
 */
package de.telvito.tislog.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.telvito.tislog.mobile.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndAnswersAPluginCall() throws Exception {
        TestApp app = TestApp.start();
        assertTrue(app.bridge().plugins.containsKey("App"));
        assertEquals("https://localhost/", ((CustomWebView) app.bridge().getWebView()).getLastUrl());

        // Passing null as options shows that getVersion answers without any.
        JSONObject answer = app.call("App", "getVersion", null);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("de.telvito.tislog.mobile.vehicleCheck", answer.getJSONObject("data").getString("name"));
    }
}
