package de.telvito.tislog.mobile.app;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;


/**
 * The back button of the App plugin: the activity stays, the page is told.
 */
public final class BackButtonCallback extends OnBackPressedCallback {

    public final AppPlugin a;
    public final int b;

    public BackButtonCallback(AppPlugin plugin, boolean enabled, int kind) {
        super(enabled);
        this.a = plugin;
        this.b = kind;
    }

    @Override
    public void handleOnBackPressed() {
        JSObject data = new JSObject();
        data.put("canGoBack", a.getBridge().getWebView().canGoBack());
        a.notifyListeners("backButton", data);
    }
}
