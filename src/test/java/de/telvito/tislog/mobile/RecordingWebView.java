/*
 * Shadows WebView in Robolectric tests to record loaded pages and evaluated scripts, while still
 * calling the default shadow behaviour.
 */
package de.telvito.tislog.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no JavaScript: this shadow keeps every script the app sends to the page.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /** WebViews that were handed a page's data, newest last. */
    public static final List<RecordingWebView> dataLoaded = new CopyOnWriteArrayList<>();

    /**
     * Holds only this WebView's scripts, in the order evaluateJavascript was called; the
     * copy-on-write list can be read while another thread adds to it.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @RealObject
    public WebView view;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Recorded before the default handling, so the list holds the WebView even if that
        // handling throws.
        dataLoaded.add(this);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
