// Stand-in for Cordova's PluginManager: holds the Cordova plugin entries of config.xml, to which it would hand on
// the activity's lifecycle. The app declares none, so there is nothing to hand on.
package org.apache.cordova;

import android.content.Intent;

import com.getcapacitor.cordova.MockCordovaInterfaceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PluginManager {

    private final List<PluginEntry> entries = new ArrayList<>();

    public PluginManager(CordovaWebView webView, MockCordovaInterfaceImpl cordova, Collection<PluginEntry> entries) {
        if (entries != null) {
            this.entries.addAll(entries);
        }
    }

    /**
     * Empty here and in the other hooks, whereas Cordova's PluginManager calls the same hook on
     * every loaded plugin.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume(boolean keepRunning) {
    }

    public void onPause(boolean keepRunning) {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }
}
