/*
 * Runs one keyboard plugin call on the plugin's handler, chosen by mode. Selector and language
 * modes restart the web view's input connection only when the requested value differs from the
 * last one stored in the plugin. Input focus mode starts or extends a polling loop of keyboard
 * checks below Android 12. Each mode resolves the call.
 */
package de.telvito.tislog.mobile.keyboard;

import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.util.ThrowingTask;

public final class KeyboardCommand implements ThrowingTask{
    /**
     * 0 handles setSelector, 1 handles onInputFocus, and any other value handles setLanguage.
     */
    public final int mode;
    public final KeyboardPlugin plugin;
    public final PluginCall call;

    public KeyboardCommand(KeyboardPlugin plugin, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void execute() {
        switch (mode)
        {
            case 0: {
                String selector = call.getData().optString("selector");
                // optString gives "" for a missing key, which equals the starting value, so a call
                // without a selector never restarts input at first.
                if (!plugin.lastRequestedSelector.equals(selector)) {
                    plugin.lastRequestedSelector = selector;
                    ((InputMethodManager) plugin.getBridge().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .restartInput(plugin.getBridge().getWebView());
                }
                call.resolve();
                break;
            }
            case 1: {
                // Below Android 12 the keyboard is found by polling. A running loop has retryCount
                // above 0; setting it back to 10 extends that loop without starting a second.
                // Otherwise 10 drops to 9, one check runs now and runs posted every 500 ms count
                // down to 0, giving nine checks over about 4.5 s.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (plugin.retryCount > 0) {
                        plugin.retryCount = 10;
                    } else {
                        plugin.retryCount = 10;
                        plugin.retryCount--;

                        if (plugin.retryCount > 0) {
                            plugin.checkKeyboardState();
                            plugin.handler.postDelayed(new KeyboardDelayedRunnable(plugin, 1), 500);
                        }
                    }
                }

                // On Android 12 and above nothing else happens, since window insets report the
                // keyboard there.
                call.resolve();
                break;
            }
            default: {
                String language = call.getData().optString("language");
                if (!plugin.lastRequestedLanguage.equals(language)) {
                    plugin.lastRequestedLanguage = language;
                    ((InputMethodManager) plugin.getBridge().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .restartInput(plugin.getBridge().getWebView());
                }
                call.resolve();
                break;
            }
        }
    }
}
