/*
 * Holds an owner, a kind and an argument, and acts through three entry points, each of which does
 * work only for its own kind. certificateChosen finishes a client certificate request. execute
 * answers Battery.getState through the ThrowingTask runner. documentFound shows the corners of a
 * scanned preview frame on the UI thread.
 */
package de.telvito.tislog.mobile.util;

import android.app.Activity;
import android.graphics.Point;
import android.media.Image;
import android.webkit.ClientCertRequest;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.app.MobiApp;
import de.telvito.tislog.mobile.battery.BatteryPlugin;
import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.ImageSaver;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Plugin work by kind: 5 answers Battery.getState, 6 shows the document corners of a preview frame, 7 answers
 * a client certificate request. Kind 4
 * holds the Audio plugin and a player's id for its "ended" events and never runs.
 */
public final class PluginCallback implements ThrowingTask {

    public final Object owner;
    public final int kind;
    public final Object arg;

    public PluginCallback(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    /** Kind 7: the client certificate the user chose answers the request. */
    public void certificateChosen(String alias, PrivateKey key, X509Certificate[] chain) {
        MobiApp app = (MobiApp) owner;
        ClientCertRequest request = (ClientCertRequest) arg;
        // Without a key the request cannot proceed, so it is cancelled and the app's stored key
        // and chain stay as they were.
        if (key == null) {
            request.cancel();
            return;
        }
        // The key and chain are kept on the app as well as handed to the request.
        app.privateKey = key;
        app.certificates = chain;
        request.proceed(key, chain);
    }

    /** Kind 5: Battery.getState answers with the plugin's last battery state. */
    @Override
    public void execute() {
        switch (kind) {
            case 5:
                ((PluginCall) arg).resolve(((BatteryPlugin) owner).state.toJSObject());
                break;
        }
    }

    /** Kind 6: the document corners the scanner found in a preview frame. */
    public void documentFound(Object result) {
        switch (kind) {
            case 6: { // Document corners of a preview frame: show them, then take the next frame
                // The frame is closed right away, before any UI work, so the image reader gets its
                // buffer back whatever happens next.
                CameraPreviewFragment fragment = ((ImageSaver) owner).fragment;
                ((Image) arg).close();
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    // A fragment without an activity cannot show the overlay; the busy flag is
                    // still cleared so the scanner can take frames again.
                    fragment.scannerBusy = false;
                    return;
                }
                activity.runOnUiThread(() -> {
                    fragment.updateDocumentOverlay((Point[]) result);
                    // The flag is cleared only after the overlay is updated, so no new frame is
                    // scanned while the last corners are still waiting to be shown.
                    fragment.scannerBusy = false;
                });
                break;
            }
        }
    }
}
