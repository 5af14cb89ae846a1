package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.app.AppPlugin;

/**
 * The back button of the App plugin: the activity stays, the page is told.
 */
public final class k0 extends OnBackPressedCallback {

    public final AppPlugin a;
    public final int b;

    public k0(AppPlugin plugin, boolean enabled, int kind) {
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
