/*
 * WebView client that answers TLS client-certificate requests with the key and chain already
 * loaded on MobiApp, or passes the request to background work when no key is loaded yet.
 */
package de.telvito.tislog.mobile.app;

import android.os.AsyncTask;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import de.telvito.tislog.mobile.util.PostedTask;

import java.security.PrivateKey;

public final class ClientCertWebViewClient extends BridgeWebViewClient {

    /**
     * Must be set before a request arrives; its owner is cast to MobiApp.
     */
    public AppTask appHolder;

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        MobiApp app = (MobiApp)appHolder.owner;
        PrivateKey loadedPrivateKey = app.privateKey;
        if (null == loadedPrivateKey) {
            // The request is handed to PostedTask code 9 on the shared pool; this method neither
            // proceeds with nor cancels the request itself.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new PostedTask(app, 9, request));//just fire and forget
        }
        else {
            request.proceed(loadedPrivateKey, app.certificates);
        }
    }

    protected ClientCertWebViewClient() {
        // Passes a null bridge to the superclass.
        super(null);
    }

    public ClientCertWebViewClient(Bridge bridge) {
        super(bridge);
    }
}
