/*
 * Receives the result of the legacy-storage JavaScript and posts the next step to the plugin's
 * main handler: mode 0 forwards the JSON string to CallAnswer, and any other mode posts cleanup
 * mode 2 to resolve the call.
 */
package de.telvito.tislog.mobile.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.util.CallAnswer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StorageResultCallback implements ValueCallback {

    public final int mode;
    /**
     * Must be a LegacyStorageWebViewClient, because both branches cast it to reach the plugin's
     * mainHandler.
     */
    public final WebViewClient client;
    public final AtomicBoolean flag;
    public final WebView view;
    public final PluginCall call;

    public StorageResultCallback(WebViewClient client, AtomicBoolean flag, WebView view, PluginCall call, int mode) {
        this.mode = mode;
        this.client = client;
        this.flag = flag;
        this.view = view;
        this.call = call;
    }

    @Override
    public void onReceiveValue(Object result) {
        switch (mode) {
            case 0:
                LegacyStorageWebViewClient legacyClient = ((LegacyStorageWebViewClient)client);
                String json = (String)result;
                // The same flag goes along, so CallAnswer competes with the timeout task for
                // answering the call.
                legacyClient.plugin.mainHandler.post(new CallAnswer(flag, view, call, json));
                break;
            default:
                String value = (String)result;
                LegacyStorageWebViewClient legacyStorageWebViewClient = ((LegacyStorageWebViewClient)client);
                // The value is ignored, and mode 2 resolves the call unless the timeout has
                // already set the flag.
                legacyStorageWebViewClient.plugin.mainHandler.post(new LegacyStorageCleanupTask(flag, view, call, 2));
                break;
        }
    }
}
