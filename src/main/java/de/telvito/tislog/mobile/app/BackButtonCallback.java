/*
 * Handles the back press itself, so the default back action does not run, and sends listeners a
 * backButton event saying whether the web view can go back.
 */
package de.telvito.tislog.mobile.app;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;


/**
 * The back button of the App plugin: the activity stays, the page is told.
 */
public final class BackButtonCallback extends OnBackPressedCallback {

    public final AppPlugin plugin;
    public final int kind;

    public BackButtonCallback(AppPlugin plugin, boolean enabled, int kind) {
        // enabled decides whether the dispatcher calls this callback at all.
        super(enabled);
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        JSObject data = new JSObject();
        data.put("canGoBack", plugin.getBridge().getWebView().canGoBack());
        plugin.notifyListeners("backButton", data);
    }
}
