package de.telvito.tislog.mobile.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.getcapacitor.CapacitorWebView;

import de.telvito.tislog.mobile.keyboard.KeyboardInsetsListener;
import de.telvito.tislog.mobile.keyboard.KeyboardPlugin;

/**
 * A WebView that remembers the last requested URL and adds keyboard extras to each new input
 * connection.
 */
public class CustomWebView extends CapacitorWebView {

    public AppCallback inputConnectionListener;
    public boolean loadingDisabled = false;
    public String lastUrl;

    public CustomWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Get last requested URL from loadUrl()
     */
    public String getLastUrl() {
        return this.lastUrl;
    }

    /**
     * Remember the current URL even if loading is disabled
     */
    @Override
    public final void loadUrl(final String url) {
        // The URL is stored before the check so that getLastUrl() also reflects calls made while
        // loading is disabled. Such calls are dropped, not replayed later.
        this.lastUrl = url;
        if(!this.loadingDisabled) {
            super.loadUrl(url);
        }
    }

    /**
     * Pass the keyboard options to the input method when an input connection is created
     */
    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        //Init default connection
        InputConnection inConnection = super.onCreateInputConnection(outAttrs);

        //Init input connection
        if (this.inputConnectionListener != null) {
            // The listener is cast to KeyboardInsetsListener, so any other AppCallback throws
            // ClassCastException here.
            KeyboardPlugin plugin = ((KeyboardInsetsListener) this.inputConnectionListener).plugin;
            if (outAttrs.extras == null) {
                outAttrs.extras = new Bundle();
            }
            String language = plugin.lastRequestedLanguage;
            // Extras are written only when a value is set, so a null value leaves any existing key
            // in place.
            if (language != null) {
                outAttrs.extras.putString("de.telvito.tislog.mobile.keyboard.extra.LANGUAGE", language);
            }
            String applicationSelector = plugin.lastRequestedSelector;
            if (applicationSelector != null) {
                outAttrs.extras.putString("de.telvito.tislog.mobile.keyboard.extra.APPLICATION_SELECTOR", applicationSelector);
            }

            //Hide the microphone key of the input method
            String privateImeOptions = outAttrs.privateImeOptions;
            // Existing private options are kept, and the new ones are appended after a comma.
            if (privateImeOptions != null && !privateImeOptions.isEmpty()) {
                outAttrs.privateImeOptions = outAttrs.privateImeOptions + ",nm,com.google.android.inputmethod.latin.noMicrophoneKey";
            } else {
                outAttrs.privateImeOptions = "nm,com.google.android.inputmethod.latin.noMicrophoneKey";
            }
        }

        //Return newly created connection object
        return inConnection;
    }

    /**
     * Register a callback for input connection creation
     */
    public void setInputConnectionListener(AppCallback listener) {
        this.inputConnectionListener = listener;
    }

    /**
     * Disable or enable loadUrl() calls
     */
    public void setLoadingDisabled(boolean disabled) {
        this.loadingDisabled = disabled;
    }

}
