/*
 * Checks the Keyboard plugin through the bridge of a started TestApp. Values set by plugin calls
 * must appear in the EditorInfo that the WebView fills for its next input connection. Window
 * insets that show or hide the IME must reach listeners as two separate events, one per change.
 */
package de.telvito.tislog.mobile.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.telvito.tislog.mobile.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPluginTest {

    @Test
    public void languageAndSelectorGoToTheNextInputConnection() throws Exception {
        TestApp app = TestApp.start();
        // Both values are set while no input connection exists yet, so they are expected to be
        // applied on the next onCreateInputConnection, not at call time.
        assertTrue(app.call("Keyboard", "setLanguage", new JSONObject().put("language", "de")).getBoolean("success"));
        assertTrue(app.call("Keyboard", "setSelector", new JSONObject().put("selector", "plates")).getBoolean("success"));

        EditorInfo info = new EditorInfo();
        // Calling onCreateInputConnection directly takes the place of the system focusing the
        // WebView; it fills the given EditorInfo in place, which is why its extras and options are
        // read afterwards.
        app.bridge().getWebView().onCreateInputConnection(info);
        assertEquals("de", info.extras.getString("de.telvito.tislog.mobile.keyboard.extra.LANGUAGE"));
        assertEquals("plates", info.extras.getString("de.telvito.tislog.mobile.keyboard.extra.APPLICATION_SELECTOR"));
        // The whole string is compared, so any added or reordered option fails this test.
        assertEquals("nm,com.google.android.inputmethod.latin.noMicrophoneKey", info.privateImeOptions);
    }

    @Test
    public void onInputFocusResolves() throws Exception {
        assertTrue(TestApp.start().call("Keyboard", "onInputFocus", null).getBoolean("success"));
    }

    @Test
    public void imeInsetsSendVisibleThenHidden() {
        TestApp app = TestApp.start();
        String visible = app.listen("Keyboard", "keyboardVisible");
        String hidden = app.listen("Keyboard", "keyboardHidden");
        View decor = app.activity.getWindow().getDecorView();

        // The insets are dispatched on the decor view, and idle lets the resulting event run
        // before counting: after showing, visible has 1 answer and hidden 0; after hiding, hidden
        // has 1.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), true).build());
        app.idle();
        assertEquals(1, app.answers(visible).size());
        assertEquals(0, app.answers(hidden).size());

        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), false).build());
        app.idle();
        assertEquals(1, app.answers(hidden).size());
    }
}
