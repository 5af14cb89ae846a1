/*
 * Runs one camera plugin request as a task. CameraPlugin builds it with the call and an action
 * code and passes it to AppStatics.run. execute then switches on the code to drive the plugin's
 * current camera implementation or its torch. The configure code parses the call options into a
 * new CameraSettings and reselects the implementation. Codes 0 to 7 have explicit cases and every
 * other code shows the preview, so the codes here and in CameraPlugin must change together.
 */
package de.telvito.tislog.mobile.camera;

import android.hardware.camera2.CameraAccessException;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.util.PluginException;
import de.telvito.tislog.mobile.util.ThrowingTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class CameraCommand implements ThrowingTask {
    public final int action;
    public final CameraPlugin plugin;
    public final PluginCall call;

    public CameraCommand(CameraPlugin plugin, PluginCall call, int action)
    {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void execute() throws CameraAccessException, PluginException, JSONException {
        // Codes come from CameraPlugin: 0 zoomOut, 1 takePicture, 2 stopPreview, 3
        // toggleFlashlight, 4 zoomIn, 5 startPreview, 6 configure, 7 hidePreview; any other code,
        // such as the 8 that showPreview passes, takes the default branch.
        switch (action) {
            case 0: // zoomOut
                plugin.camera.zoomOut(call);
                break;
            case 1: // takePicture
                plugin.camera.takePicture(call);
                break;
            case 2: // stopPreview
                plugin.camera.stopPreview(call);
                break;
            case 3: // toggleFlashlight
                // The torch is refused with ILLEGAL_STATE while the camera implementation reports
                // itself in use; in that case the call is not resolved here.
                if (plugin.camera.isActive()) {
                    throw new PluginException("Torch can't be enabled while the camera is active", "ILLEGAL_STATE");
                }
                // A non-null torch means it is on, so toggling closes it and clears the field.
                if (plugin.torch != null) {
                    plugin.torch.close();
                    plugin.torch = null;
                    call.resolve();
                } else {
                    plugin.torch = new TorchController(plugin.getBridge().getActivity());
                    try {
                        plugin.torch.enableTorch();
                        call.resolve();
                    } catch (Exception e) {
                        plugin.torch.close();
                        plugin.torch = null;
                        throw e;
                    }
                }
                break;
            case 4: // zoomIn
                plugin.camera.zoomIn(call);
                break;
            case 5: { // startPreview
                // Reselecting first makes the preview start on the implementation that matches the
                // current settings.
                plugin.selectImplementation();
                // Get calling arguments
                JSONObject options = call.getData();
                // getInt and getBoolean throw JSONException when a key is missing or has the wrong
                // type, so x, y, width, height and fill are all required.
                int x = options.getInt("x");
                int y = options.getInt("y");
                int width = options.getInt("width");
                int height = options.getInt("height");
                boolean fill = options.getBoolean("fill");
                plugin.camera.startPreview(x, y, width, height, fill, call);
            }   break;
            case 6: { // configure
                JSONObject options = call.getData();

                // optString returns an empty string for a missing key, so absent values fall
                // through to the defaults chosen below.
                String api = options.optString("api");
                String camera = options.optString("camera");
                String flashMode = options.optString("flashMode");
                // Defaults when absent: 1024 by 768 pixels and quality 70.
                int maxWidth = options.optInt("maxWidth", 1024);
                int maxHeight = options.optInt("maxHeight", 768);
                int quality = options.optInt("quality", 70);
                // Document scanner type: 1 = default, 2 = Scanbot
                int docScannerType = options.optString("docScannerType").equals("scanbot") ? 2 : 1;
                String scanbotLicense = options.optString("docScannerScanbotLicense");
                boolean docScannerAutoSnapping = options.optBoolean("docScannerAutoSnapping", true);
                JSONObject docScannerTranslations = options.optJSONObject("docScannerTranslations");
                // Replaced by an empty object so settings never hold a null translation map.
                if (docScannerTranslations == null) docScannerTranslations = new JSONObject();
                // The FLIR target values default to -1 when absent.
                float flirTargetX = (float) options.optDouble("flirTargetX", -1);
                float flirTargetY = (float) options.optDouble("flirTargetY", -1);
                float flirTargetSize = (float) options.optDouble("flirTargetSize", -1);
                boolean useDocScanner = options.optBoolean("useDocScanner", false);
                boolean useFlir = options.optBoolean("useFLIR", false);

                // Camera API: 1 = default, 2 = v19, 3 = v21
                int cameraApi = api.equals("v19")
                        ? 2
                        : api.equals("v21")
                            ? 3
                            : 1;
                // Camera facing: 1 = front, 2 = back
                int cameraFacing = camera.equals("front")
                        ? 1
                        : 2;
                // Flash mode: 1 = default, 2 = on, 3 = off, 4 = torch
                int cameraFlash = flashMode.equals("on")
                        ? 2
                        : flashMode.equals("off")
                            ? 3
                            : flashMode.equals("torch")
                                ? 4
                                : 1;

                // The whole settings object is replaced, then the implementation may be swapped. A
                // newly created one gets the settings inside selectImplementation and again from
                // the setConfig call that follows. A kept one gets them only from that call.
                plugin.config = new CameraSettings(cameraApi, cameraFacing, cameraFlash, maxWidth, maxHeight, quality,
                        docScannerType, scanbotLicense, docScannerAutoSnapping, docScannerTranslations,
                        flirTargetX, flirTargetY, flirTargetSize, useDocScanner, useFlir);
                plugin.selectImplementation();
                plugin.camera.setConfig(plugin.config);
                call.resolve();
            }   break;
            case 7: // hidePreview
                plugin.camera.hidePreview(call);
                break;
            default: // showPreview
                plugin.camera.showPreview(call);
                break;
        }
    }
}
