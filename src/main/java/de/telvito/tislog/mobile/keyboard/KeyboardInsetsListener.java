/*
 * Turns window inset updates into keyboardVisible or keyboardHidden events of the plugin, based on
 * whether the input method inset is visible, and returns the insets unchanged.
 */
package de.telvito.tislog.mobile.keyboard;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.app.AppCallback;

public final class KeyboardInsetsListener implements AppCallback, OnApplyWindowInsetsListener {
    public final KeyboardPlugin plugin;

    public KeyboardInsetsListener(KeyboardPlugin plugin) {
        this.plugin = plugin;
    }
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Fires on each inset dispatch, not only on a change, so the same event can be sent more
        // than once.
        if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
            plugin.notifyListeners("keyboardVisible", new JSObject());
        } else {
            plugin.notifyListeners("keyboardHidden", new JSObject());
        }

        return insets;
    }
}
