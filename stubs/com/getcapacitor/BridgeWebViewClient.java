// Stand-in for Capacitor's BridgeWebViewClient: the bridge's WebViewClient, keeping page loads inside the WebView.
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every URL stays in the WebView here, and nothing serves requests, while Capacitor's
        // client sends outside links to other apps and answers the page's requests from its local
        // server.
        return false;
    }
}
