/*
 * Runs one document detection on a preview frame. It passes the frame size, the Y plane and the U
 * and V buffers with their strides to the shared DocScannerHelper session. It then closes the
 * image and hands the corners to the callback, or null when detection throws. Kinds other than 1
 * neither close the image nor call back.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.graphics.Point;
import android.media.Image;
import android.util.Log;

import de.telvito.tislog.mobile.util.PluginCallback;

/**
 * Kind 1 finds the document in a YUV preview
 * frame on the DocScanner executor and hands the corners (or null) to the callback.
 */
public final class DocumentDetectTask implements Runnable {

    public final Image image;
    public final Image.Plane yPlane;
    public final Image.Plane uPlane;
    public final Image.Plane vPlane;
    public final PluginCallback callback;
    public final int kind;

    public DocumentDetectTask(Image image, Image.Plane yPlane, Image.Plane uPlane, Image.Plane vPlane, PluginCallback callback, int kind) {
        this.image = image;
        this.yPlane = yPlane;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // Stays null if detection throws, so the callback still runs and receives null.
                Point[] corners = null;
                try {
                    corners = DocScannerHelper.session.detectDocument(image.getWidth(), image.getHeight(),
                            yPlane.getBuffer(), yPlane.getRowStride(), uPlane.getBuffer(), vPlane.getBuffer(),
                            uPlane.getRowStride(), uPlane.getPixelStride());
                } catch (Exception e) {
                    Log.e("DocScannerContainer", "Failed to detect the document", e);
                } finally {
                    // Closed in finally, so the frame is released even when detection throws. The
                    // plane buffers must not be read after this.
                    image.close();
                }
                callback.documentFound(corners);
                break;
            }
        }
    }
}
