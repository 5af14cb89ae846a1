package de.telvito.tislog.mobile.docscanner.api;

import android.graphics.Point;

import de.telvito.tislog.mobile.camera.preview.DocScannerApi;

import java.nio.ByteBuffer;

/**
 * Closeable DocScannerHandle
 * Please make sure that this instance is closed properly.
 */
public final class DocScannerSession implements AutoCloseable {
    /**
     * The type of this field is used only for the cached reflection lookups below.
     */
    public final DocScannerApi bridge;

    /**
     * Null once closed; close and detectDocument both test it to tell an open session from a
     * closed one.
     */
    public Object handle;

    public DocScannerSession(DocScannerApi bridge, Object handle) {
        this.bridge = bridge;
        this.handle = handle;
    }

    /**
     * Delete this handle
     */
    @Override
    public final void close() {
        if (handle == null) {
            return;
        }

        // the native "closeHandle" method is looked up once and cached
        try {
            // The cached method is stored on the shared bridge, so every session reuses the same
            // lookup.
            if (bridge.closeHandle == null) {
                bridge.closeHandle = bridge.apiClass.getDeclaredMethod("closeHandle", Object.class);
            }
            bridge.closeHandle.invoke(bridge.instance, handle);
        } catch (Exception e) {
            // Reflection and native failures both surface as unchecked exceptions. The handle is
            // kept in that case, so close can be called again.
            throw new RuntimeException(e);
        }
        // Cleared only after the native call returned, which makes a second close a no-op.
        handle = null;
    }

    /**
     * Perform document detection and return the detected corners on frame coordinate space
     *
     * @param width         Width of the YUV_420_888 frame
     * @param height        Height of the YUV_420_888 frame
     * @param ySlice        Y slice
     * @param yRowStride    Row stride of the Y slice
     * @param uSlice        U slice
     * @param vSlice        V slice
     * @param uvRowStride    Row stride of the U slice
     * @param uvPixelStride Pixel stride of the U slice
     *
     */
    public final Point[] detectDocument(int width, int height, ByteBuffer ySlice, int yRowStride, ByteBuffer uSlice, ByteBuffer vSlice, int uvRowStride, int uvPixelStride) {

        if (handle == null) {
            throw new IllegalStateException("Session already closed");
        }

        // the native "findDocumentYUV" method is looked up once and cached
        try {
            if (bridge.findDocumentYUV == null) {
                bridge.findDocumentYUV = bridge.apiClass.getDeclaredMethod("findDocumentYUV", Object.class, int.class, int.class,
                        ByteBuffer.class, int.class, ByteBuffer.class, ByteBuffer.class, int.class, int.class);
            }
            // uvPixelStride is 1 for planar U and V buffers and 2 when U and V are interleaved.
            return (Point[]) bridge.findDocumentYUV.invoke(bridge.instance, handle, width, height, ySlice, yRowStride, uSlice, vSlice, uvRowStride, uvPixelStride);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
