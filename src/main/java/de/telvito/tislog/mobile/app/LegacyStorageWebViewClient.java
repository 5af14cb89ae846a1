/*
 * WebView client that, once the hidden storage page has loaded, runs JavaScript to read or clear
 * localStorage and hands the result to StorageResultCallback, together with the shared flag and
 * call.
 */
package de.telvito.tislog.mobile.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LegacyStorageWebViewClient extends WebViewClient {

    public static final int MODE_GET = 0;

    /**
     * Compared with MODE_GET, and every other value clears storage; AppCommand uses 1 for
     * clearing.
     */
    public final int mode;
    public final AppPlugin plugin;
    public final WebView view;
    public final AtomicBoolean flag;
    public final PluginCall call;

    public LegacyStorageWebViewClient(AppPlugin plugin, WebView webView, AtomicBoolean flag, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.view = webView;
        this.flag = flag;
        this.call = call;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (mode) {
            case MODE_GET:
                WebView webView = this.view;
                AtomicBoolean flag = this.flag;
                PluginCall call = this.call;
                // Collects all local storage entries into an object, or returns the error message
                String script = "(function() { try { var result = {}; for (var i = 0; i < localStorage.length; i++) { var key = localStorage.key(i); result[key] = localStorage.getItem(key); } return result; } catch (err) { return err.message; } })()";
                // Callback mode 0 forwards the script result as JSON text to CallAnswer.
                webView.evaluateJavascript(script, new StorageResultCallback(this, flag, webView, call, 0));
                break;

            default:
                webView = this.view;
                flag = this.flag;
                call = this.call;
                script = "localStorage.clear()";
                // The result of clear() is not used; callback mode 1 only signals completion.
                webView.evaluateJavascript(script, new StorageResultCallback(this, flag, webView, call, 1));
                break;
        }
    }
}
