package de.telvito.tislog.mobile.camera;

import com.getcapacitor.PluginCall;

/**
 * Operations CameraPlugin needs from any camera implementation; each action answers through the
 * given plugin call. It is AutoCloseable so the plugin can close one implementation before
 * switching to another.
 */
public interface CameraController extends AutoCloseable {
    // True while the camera is in use
    boolean isActive();

    void zoomOut(PluginCall call);

    void stopPreview(PluginCall call);

    void hidePreview(PluginCall call);

    void showPreview(PluginCall call);

    void takePicture(PluginCall call);

    void startPreview(int x, int y, int width, int height, boolean fill, PluginCall call);

    void setConfig(CameraSettings config);

    void zoomIn(PluginCall call);
}
