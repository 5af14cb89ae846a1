/*
 * Runs one of three small jobs chosen by kind, casting owner to the type that kind needs. Kind 9
 * releases the legacy camera and removes its fragment. Kind 12 opens a DocScanner session through
 * reflection on the loaded API and then runs a follow-up. Kind 13 switches a plugin's WebView to
 * software rendering.
 */
package de.telvito.tislog.mobile.util;

import android.util.Log;
import android.view.View;

import de.telvito.tislog.mobile.camera.preview.CameraActionRunnable;
import de.telvito.tislog.mobile.camera.preview.DocScannerHelper;
import de.telvito.tislog.mobile.camera.v19.CameraCommands;
import de.telvito.tislog.mobile.device.DevicePlugin;
import de.telvito.tislog.mobile.docscanner.api.DocScannerSession;
import de.telvito.tislog.mobile.camera.preview.DocScannerApi;

/**
 * Runnables of the app by kind; the kind selects the work and the cast of owner.
 */
public final class OwnerTask implements Runnable {

    public final int kind;
    public final Object owner;

    public OwnerTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9: { // Legacy close: release the camera and remove the fragment
                CameraCommands commands = (CameraCommands) owner;
                if (commands.fragment != null) {
                    if (commands.fragment.preview != null) {
                        commands.fragment.preview.openCamera(-1);
                    }
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // saved its state; clearing the field afterwards makes a second close do
                    // nothing.
                    commands.fragment.activity.getSupportFragmentManager().beginTransaction().remove(commands.fragment).commitAllowingStateLoss();
                    commands.fragment = null;
                }
                break;
            }
            case 12: { // On the DocScanner executor: open a session with the loaded API
                CameraActionRunnable onSuccess = (CameraActionRunnable) owner;
                try {
                    DocScannerApi api = DocScannerHelper.loader.api;
                    // The reflected createHandle method is looked up once and cached on the API
                    // object, so later sessions skip the lookup.
                    if (api.createHandle == null) {
                        api.createHandle = api.apiClass.getDeclaredMethod("createHandle");
                    }
                    Object handle = api.createHandle.invoke(api.instance);
                    DocScannerHelper.session = new DocScannerSession(api, handle);
                } catch (Exception e) {
                    Log.e("DocScannerContainer", "Failed to create a DocScanner session", e);
                    // Clearing the loader drops the failed API; onSuccess below runs in both
                    // cases, so when this failed no new session has been set.
                    DocScannerHelper.loader = null;
                }
                if (onSuccess != null) {
                    onSuccess.run();
                }
                break;
            }
            case 13: // Switch the Device plugin's WebView to a software layer
                ((DevicePlugin) owner).getBridge().getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
        }
    }
}
