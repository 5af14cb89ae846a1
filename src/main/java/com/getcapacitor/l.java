package com.getcapacitor;

import android.app.Activity;
import android.graphics.Point;
import android.media.Image;
import android.webkit.ClientCertRequest;

import de.telvito.tislog.mobile.app.MobiApp;
import de.telvito.tislog.mobile.battery.BatteryPlugin;
import de.telvito.tislog.mobile.util.ThrowingTask;
import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.ImageSaver;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Plugin work by kind: 5 answers Battery.getState, 6 shows the document corners of a preview frame, 7 answers
 * a client certificate request. Kind 4
 * holds the Audio plugin and a player's id for its "ended" events and never runs.
 */
public final class l implements ThrowingTask {

    public final Object b_2;
    public final int a;
    public final Object c_2;

    public l(Object owner, int kind, Object arg) {
        this.b_2 = owner;
        this.a = kind;
        this.c_2 = arg;
    }

    /** Kind 7: the client certificate the user chose answers the request. */
    public void c(String alias, PrivateKey key, X509Certificate[] chain) {
        MobiApp app = (MobiApp) b_2;
        ClientCertRequest request = (ClientCertRequest) c_2;
        if (key == null) {
            request.cancel();
            return;
        }
        app.privateKey = key;
        app.certificates = chain;
        request.proceed(key, chain);
    }

    /** Kind 5: Battery.getState answers with the plugin's last battery state. */
    @Override
    public void execute() {
        switch (a) {
            case 5:
                ((PluginCall) c_2).resolve(((BatteryPlugin) b_2).state.toJSObject());
                break;
        }
    }

    /** Kind 6: the document corners the scanner found in a preview frame. */
    public void e(Object result) {
        switch (a) {
            case 6: { // Document corners of a preview frame: show them, then take the next frame
                CameraPreviewFragment fragment = ((ImageSaver) b_2).fragment;
                ((Image) c_2).close();
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    fragment.scannerBusy = false;
                    return;
                }
                activity.runOnUiThread(() -> {
                    fragment.updateDocumentOverlay((Point[]) result);
                    fragment.scannerBusy = false;
                });
                break;
            }
        }
    }
}
