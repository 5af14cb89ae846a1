// Stand-in for Capacitor's MessageHandler: takes the page's messages from the WebView's JavaScript interface and
// sends each answer back to the page as JSON through evaluateJavascript.
package com.getcapacitor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;

public class MessageHandler {

    private final Bridge bridge;
    private final WebView webView;

    public MessageHandler(Bridge bridge, WebView webView) {
        this.bridge = bridge;
        this.webView = webView;
        webView.addJavascriptInterface(this, "androidBridge");
    }

    /** A message {callbackId, pluginId, methodName, options} from the page. */
    @JavascriptInterface
    public void postMessage(String jsonStr) {
        // Only plugin calls are read here, while Capacitor's handler also takes the page's Cordova
        // and error messages, chosen by the message's type field.
        try {
            JSObject message = new JSObject(jsonStr);
            JSObject options = message.optJSONObject("options") == null
                    ? new JSObject() : new JSObject(message.getJSONObject("options").toString());
            PluginCall call = new PluginCall(this, message.getString("pluginId"), message.getString("callbackId"),
                    message.getString("methodName"), options);
            bridge.callPluginMethod(call);
        } catch (JSONException ex) {
            Logger.error("Unable to read the message " + jsonStr, ex);
        }
    }

    /** Sends a call's result (data) or error to the page. */
    public void sendResponseMessage(PluginCall call, JSObject data, JSObject error) {
        JSObject result = new JSObject();
        result.put("callbackId", call.getCallbackId());
        result.put("pluginId", call.getPluginId());
        result.put("methodName", call.getMethodName());
        result.put("success", error == null);
        if (error == null) {
            result.put("data", data);
        } else {
            result.put("error", error);
        }
        if (PluginCall.CALLBACK_ID_DANGLING.equals(call.getCallbackId())) {
            return;
        }
        String js = "window.Capacitor.fromNative(" + result + ")";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
