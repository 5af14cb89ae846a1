// Stand-in for Capacitor's CapacitorWebView: the WebView that the layout inflates and the bridge drives.
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CapacitorWebView extends WebView {

    private Bridge bridge;

    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBridge(Bridge bridge) {
        // The bridge is only stored here, while Capacitor's WebView reads its config when it
        // creates the input connection.
        this.bridge = bridge;
    }
}
