// Stand-in for Cordova's PluginManager: holds the Cordova plugin entries of config.xml and the lifecycle state
// it would hand on to them. The app declares none, so there is nothing to hand on.
package org.apache.cordova;

import android.content.Intent;

import com.getcapacitor.cordova.MockCordovaInterfaceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PluginManager {

    private final List<PluginEntry> entries = new ArrayList<>();
    private boolean started;
    private boolean paused;
    private boolean destroyed;

    public PluginManager(CordovaWebView webView, MockCordovaInterfaceImpl cordova, Collection<PluginEntry> entries) {
        if (entries != null) {
            this.entries.addAll(entries);
        }
    }

    public List<PluginEntry> getEntries() {
        return entries;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public void onResume(boolean keepRunning) {
        paused = false;
    }

    public void onPause(boolean keepRunning) {
        paused = true;
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onNewIntent(Intent intent) {
    }
}
