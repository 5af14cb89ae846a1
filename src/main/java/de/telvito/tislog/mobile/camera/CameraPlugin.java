/*
 * Capacitor "Camera" plugin. Each plugin method wraps its call in a CameraCommand with a fixed
 * action code and hands it to AppStatics.run. The command then works on the fields shared here:
 * the current implementation, the settings and the torch. selectImplementation chooses among the
 * FLIR, Scanbot, Camera2 and v19 implementations from the settings, and keeps the current one when
 * it already has the right type. load runs this selection once with the default settings, so
 * commands that use the camera find an implementation.
 */
package de.telvito.tislog.mobile.camera;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.a0;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.telvito.tislog.mobile.camera.flir.FlirCameraController;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotCameraBridge;
import de.telvito.tislog.mobile.camera.preview.Camera2Controller;
import de.telvito.tislog.mobile.camera.v19.CameraCommands;
import de.telvito.tislog.mobile.scanbot.api.ScanbotView;
import de.telvito.tislog.mobile.util.AppStatics;

import java.io.PrintWriter;
import java.io.StringWriter;

import lombok.SneakyThrows;

@CapacitorPlugin(name = "Camera")
public class CameraPlugin extends Plugin {

    // Main/default camera implementation
    public CameraController camera;
    // Camera configuration (set via configure() and passed to the camera implementation)
    public CameraSettings config = new CameraSettings();

    // Torch used by toggleFlashlight()
    public TorchController torch;

    /**
     * Prints the exception's stack trace into an in-memory writer and returns it as one string.
     */
    public static String stackTraceToString(Exception e)
    {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    @PluginMethod
    public void configure(PluginCall call) {
        AppStatics.run(call, new CameraCommand(this, call, 6));
    }

    @Override
    public final void load() {
        // Picks an implementation from the default settings before any call, because every command
        // except toggleFlashlight and configure calls the implementation directly.
        selectImplementation();
    }

    @PluginMethod
    public void hidePreview(PluginCall call) {
        AppStatics.run(call, new CameraCommand(this, call, 7));
    }

    // Select the (main) camera implementation, based on the global configuration (this.config)
    @SneakyThrows
    public final void selectImplementation()
    {
        // Camera API: 1 = default (uses v21), 2 = v19, 3 = v21
        int cameraApi = config.cameraApi;
        // The default API is treated as v21. Only 2 selects the v19 implementation below.
        if (cameraApi == 1) {
            cameraApi = 3;
        }

        // FLIR takes precedence over both the document scanner and the API choice.
        if (config.useFlir) {
            // An implementation of the right type is kept without calling setConfig here;
            // configure applies the new settings to it afterwards.
            if (this.camera instanceof FlirCameraController) {
                // Already OK
            } else {
                if (this.camera != null) {
                    // close() comes from AutoCloseable and may throw a checked exception, which
                    // @SneakyThrows lets escape without a throws clause.
                    this.camera.close();
                }
                this.camera = new FlirCameraController(this);
                this.camera.setConfig(config);
            }
        } else {
            // Document scanner type 2 = Scanbot
            if (config.useDocScanner && config.docScannerType == 2) {
                AppCompatActivity activity = getBridge().getActivity();
                // If ScanbotView.scanbotClass is still null after this, selection falls through to the
                // camera API choice below.
                if (ScanbotView.initialize(activity)) {
                    a0 pendingSetup = ScanbotView.scanbotConfig;
                    if (pendingSetup != null) {
                        ScanbotView.configure(activity, pendingSetup);
                    }
                }
                if (ScanbotView.scanbotClass != null) {
                    if (this.camera instanceof ScanbotCameraBridge) {
                        // Already OK
                    } else {
                        if (this.camera != null) {
                            this.camera.close();
                        }
                        this.camera = new ScanbotCameraBridge(this);
                        this.camera.setConfig(config);
                    }
                    // Returning here skips the camera API choice once Scanbot is in place.
                    return;
                }
            }
            // API 2 (v19) selects CameraCommands. Any other value, including 3 (v21), selects
            // Camera2Controller.
            if (cameraApi != 2) {
                if (this.camera instanceof Camera2Controller) {
                    // Already OK
                } else {
                    if (this.camera != null) {
                        this.camera.close();
                    }
                    this.camera = new Camera2Controller(this);
                    this.camera.setConfig(config);
                }
            } else {
                if (this.camera instanceof CameraCommands) {
                    // Already OK
                } else {
                    if (this.camera != null) {
                        this.camera.close();
                    }
                    this.camera = new CameraCommands(this);
                    this.camera.setConfig(config);
                }
            }
        }
    }

    @PluginMethod
    public void showPreview(PluginCall call) {
        // Code 8 has no explicit case, so CameraCommand sends it to showPreview through its
        // default branch.
        AppStatics.run(call, new CameraCommand(this, call, 8));
    }

    @PluginMethod
    public void startPreview(PluginCall call) {
        AppStatics.run(call, new CameraCommand(this, call, 5));
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        AppStatics.run(call, new CameraCommand(this, call, 2));
    }

    @PluginMethod
    public void takePicture(PluginCall call) {
        AppStatics.run(call, new CameraCommand(this, call, 1));
    }

    @PluginMethod
    public void toggleFlashlight(PluginCall call) {
        // Code 3 toggles the torch controller rather than acting through the camera
        // implementation.
        AppStatics.run(call, new CameraCommand(this, call, 3));
    }

    @PluginMethod
    public void zoomIn(PluginCall call) {
        AppStatics.run(call, new CameraCommand(this, call, 4));
    }

    @PluginMethod
    public void zoomOut(PluginCall call) {
        // Code 0 is zoomOut.
        AppStatics.run(call, new CameraCommand(this, call, 0));
    }
}
