// Stand-in for Capacitor's MockCordovaWebViewImpl: the Cordova view over the bridge's WebView, which hands the
// activity's lifecycle on to the Cordova plugin manager.
package com.getcapacitor.cordova;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;

/**
 * Keeps the preferences and WebView handed to init and builds the plugin manager there; each
 * lifecycle call goes on to that manager, so init must come before any of them, since the manager
 * is null until then.
 */
public class MockCordovaWebViewImpl implements CordovaWebView {

    private final Context context;
    private PluginManager pluginManager;
    private CordovaPreferences preferences;
    private WebView webView;

    public MockCordovaWebViewImpl(Context context) {
        this.context = context;
    }

    public void init(MockCordovaInterfaceImpl cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences, WebView webView) {
        this.preferences = preferences;
        this.webView = webView;
        this.pluginManager = new PluginManager(this, cordova, pluginEntries);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void handleStart() {
        pluginManager.onStart();
    }

    @Override
    public void handleStop() {
        pluginManager.onStop();
    }

    @Override
    public void handleResume(boolean keepRunning) {
        pluginManager.onResume(keepRunning);
    }

    @Override
    public void handlePause(boolean keepRunning) {
        pluginManager.onPause(keepRunning);
    }

    @Override
    public void handleDestroy() {
        pluginManager.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        pluginManager.onNewIntent(intent);
    }
}
