/*
 * Holds one immutable camera configuration whose fields are all set by the full constructor. The
 * no-argument constructor supplies the defaults by delegation, so both forms give fully set
 * objects.
 */
package de.telvito.tislog.mobile.camera;

import org.json.JSONObject;

/**
 * The camera configuration that configure() builds; the no-argument form holds its defaults.
 */
public final class CameraSettings {
    // Camera API: 1 = default, 2 = v19, 3 = v21
    public final int cameraApi;
    // Camera facing: 1 = front, 2 = back
    public final int cameraFacing;
    // Flash mode: 1 = auto, 2 = on, 3 = off, 4 = torch
    public final int flashMode;
    public final int maxWidth;
    public final int maxHeight;
    // JPEG quality
    public final int quality;
    // Document scanner type: 1 = built-in, 2 = Scanbot
    public final int docScannerType;
    // Scanbot licence key
    public final String scanbotConfig;
    public final boolean autoSnapping;
    // Document scanner translations
    public final JSONObject scanbotOptions;
    /**
     * These are floats, and all three are -1 in the defaults.
     */
    public final float targetX;
    public final float targetY;
    public final float targetSize;
    public final boolean useDocScanner;
    public final boolean useFlir;

    public CameraSettings() {
        // By the codes above, the defaults are: default API, back camera, auto flash, at most
        // 1024x768, quality 70, built-in scanner, empty key, auto snapping, empty options, all
        // target values -1, useDocScanner false and useFlir false.
        this(1, 2, 1, 1024, 768, 70, 1, "", true, new JSONObject(), -1, -1, -1, false, false);
    }

    public CameraSettings(int cameraApi, int cameraFacing, int flashMode, int maxWidth, int maxHeight, int quality,
            int docScannerType, String scanbotConfig, boolean autoSnapping, JSONObject scanbotOptions,
            float targetX, float targetY, float targetSize, boolean useDocScanner, boolean useFlir) {
        this.cameraApi = cameraApi;
        this.cameraFacing = cameraFacing;
        this.flashMode = flashMode;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.quality = quality;
        this.docScannerType = docScannerType;
        this.scanbotConfig = scanbotConfig;
        this.autoSnapping = autoSnapping;
        // The JSONObject is kept by reference, so later changes to it show here.
        this.scanbotOptions = scanbotOptions;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetSize = targetSize;
        this.useDocScanner = useDocScanner;
        this.useFlir = useFlir;
    }
}
