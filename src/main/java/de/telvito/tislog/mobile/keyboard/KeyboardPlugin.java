/*
 * Capacitor plugin that tells the web side when the soft keyboard opens or closes. On Android 12
 * and above window insets drive the events; below that a global layout listener and delayed checks
 * compare the window's visible height with the root height. The plugin methods queue commands on a
 * main-thread handler that change the input selector or language, or start polling after input
 * focus. The fields hold state shared with the command and runnable classes.
 */
package de.telvito.tislog.mobile.keyboard;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.telvito.tislog.mobile.app.CustomWebView;
import de.telvito.tislog.mobile.util.AppStatics;

@CapacitorPlugin(name = "Keyboard")
public class KeyboardPlugin extends Plugin {
    /**
     * Bound to the main looper, so delayed checks run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only below Android 12; checkKeyboardState reads it, so it must only run on those
     * versions.
     */
    public View contentView;

    /**
     * Remaining rounds of the polling loop; 0 means no loop runs.
     */
    public int retryCount = 0;
    /**
     * Last covered height in pixels, 0 while hidden; events are sent only when it changes.
     */
    public int keyboardHeight = 0;
    public String lastRequestedSelector = "";
    public String lastRequestedLanguage = "";

    /**
     * Registers the listener on the custom web view and, depending on the Android version, either
     * a layout listener on the app's root content view or an insets listener on the decor view.
     */
    @Override
    public final void load() {
        ((CustomWebView) bridge.getWebView()).setInputConnectionListener(new KeyboardInsetsListener(this));

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            contentView = ((FrameLayout) bridge.getActivity().findViewById(android.R.id.content)).getChildAt(0);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this::checkKeyboardState);
        } else {
            View rootView = bridge.getActivity().getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new KeyboardInsetsListener(this));
        }
    }

    // makes the listener notification reachable for the helper classes of this package
    @Override
    public void notifyListeners(String eventName, JSObject data) {
        super.notifyListeners(eventName, data);
    }

    /**
     * Decides visibility from how much of the root view lies outside the visible frame, and
     * repeats itself every 500 ms while the keyboard stays open.
     */
    public final void checkKeyboardState() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);

        // E.g. a 2400 px root with a 1500 px visible frame gives 900 px covered.
        int sizeDiff = contentView.getRootView().getHeight() - (rect.bottom - rect.top);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();

        // the keyboard counts as open when more than 100dp of the window are covered
        DisplayMetrics metrics = bridge.getActivity().getResources().getDisplayMetrics();
        // With density 2.75 the threshold is 275 px, so 900 px counts as open.
        float threshold = 100 * metrics.density;

        if (sizeDiff > threshold) {
            if(keyboardHeight != sizeDiff) {
                keyboardHeight = sizeDiff;
                notifyListeners("keyboardVisible", new JSObject());
            }

            // Each check that finds the keyboard open posts another, so checks continue until it
            // closes; several layout events can start parallel chains.
            handler.postDelayed(new KeyboardDelayedRunnable(this, 0), 500);

        } else if(keyboardHeight != 0){
            // Reset to 0 so keyboardHidden is sent once per close.
            keyboardHeight = 0;
            notifyListeners("keyboardHidden", new JSObject());
        }
    }

    /**
     * Uses mode 1, which starts or extends polling below Android 12.
     */
    @PluginMethod
    public void onInputFocus(final PluginCall call) { AppStatics.runOn(call, handler, new KeyboardCommand(this, call, 1)); }

    /**
     * Restarts the input connection when the requested selector changes,
     * so that the keyboard can change.
     */
    @PluginMethod
    public void setSelector(final PluginCall call) { AppStatics.runOn(call, handler, new KeyboardCommand(this, call, 0)); }

    /**
     * Restarts the input connection when the requested language changes,
     * so that the keyboard can change.
     */
    @PluginMethod
    public void setLanguage(final PluginCall call) { AppStatics.runOn(call, handler, new KeyboardCommand(this, call, 2)); }
}
