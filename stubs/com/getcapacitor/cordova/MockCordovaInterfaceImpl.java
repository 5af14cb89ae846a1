// Stand-in for Capacitor's MockCordovaInterfaceImpl: the Cordova interface of the bridge's activity. The app
// carries no Cordova plugins, so no activity or permission result belongs to one.
package com.getcapacitor.cordova;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.PluginManager;
import org.json.JSONException;

public class MockCordovaInterfaceImpl {

    private final AppCompatActivity activity;
    private PluginManager pluginManager;

    public MockCordovaInterfaceImpl(AppCompatActivity activity) {
        this.activity = activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
    }

    public void onCordovaInit(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /** True when a Cordova plugin took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Always false in this stub, unlike Capacitor's class, which passes the result to a
        // Cordova plugin waiting for one and then returns true.
        return false;
    }

    /** True when a Cordova plugin took the result. */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        return false;
    }

    /** The Cordova plugin waiting for an activity result: none, the app has no Cordova plugins. */
    public Object getActivityResultCallback() {
        return null;
    }
}
