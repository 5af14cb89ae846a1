/*
 * Holds the document scanner's shared state and helpers: a process-wide loader, a single-thread
 * executor and a session reached through reflection, plus the per-instance flags enabled,
 * available and state. initScanner creates the executor and loader once under the class lock. It
 * then checks the scanner's static API_VERSION and MIN_API_VERSION fields against version 1. If
 * they pass, it queues onSuccess on the executor; otherwise it marks this instance unavailable
 * with state 2 and runs onSuccess on the calling thread. scanDocument passes a JPEG buffer through
 * the session's findDocumentJPEG and then warpImageJPEG methods, and getCropRect computes a
 * centred crop with a sqrt(2) paper aspect ratio.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import androidx.fragment.app.FragmentActivity;

import de.telvito.tislog.mobile.docscanner.api.DocScannerSession;
import de.telvito.tislog.mobile.util.OwnerTask;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DocScannerHelper {

    /**
     * Static, so every helper instance shares one loader, executor and session; initScanner sets
     * the loader to null when the scanner is missing or incompatible, so a later call loads it
     * again.
     */
    public static DocScannerLoader loader = null;
    public static ExecutorService executor = null;
    public static DocScannerSession session = null; /* Used for interfacing with DocScanner API */

    public boolean enabled = false;
    public boolean available = true;

    /**
     * Starts at 1 and is set to 2 by initScanner when the scanner cannot be used; ImageSaver runs
     * scanDocument only when enabled and state is 1, and falls back to getCropRect when enabled
     * and state is 2.
     */
    public int state = 1;

    /**
     * Pads the limiting side by 5% on each end and fits the paper ratio into what remains. For
     * example, with 1920x1080 the viewport ratio 1.778 exceeds 1.414, so the padding is 54, the
     * width is 972*1.414=1374, the side offset is (1920-1374)/2=273, and the result is
     * Rect(273,54,1647,1026).
     */
    public static Rect getCropRect(Size size) {
        /* Calculate crop rectangle for centered area, based on paper aspect-ratios */
        double paperWidth = Math.sqrt(2.0);
        double paperHeight = 1.0;

        // A portrait size flips the paper to 1:sqrt(2), so the crop keeps the orientation of the
        // given size.
        if(size.getHeight() > size.getWidth()) {
            paperWidth = 1.0;
            paperHeight = Math.sqrt(2.0);
        }

        final double ratio = paperWidth / paperHeight;

        int rWidth, rHeight;

        if(ratio > size.getWidth() / (double) size.getHeight()) {
            final int outPadding = (int) Math.ceil(size.getWidth() * 0.05f);

            /* Paper is wider than viewport -> use width, reduced by padding, and calculate corresponding height */
            rHeight = (int) (paperHeight / paperWidth * (size.getWidth() - outPadding * 2));
            // The computed paper height is replaced by the top and bottom offset. For example,
            // 1080x1920 gives a height of 972/1.414=687 and an offset of (1920-687)/2=616, so the
            // result is Rect(54,616,1026,1304).
            rHeight = (int) ((size.getHeight() - rHeight) / 2.0);

            return new Rect(outPadding, rHeight, size.getWidth() - outPadding, size.getHeight() - rHeight);
        } else {
            final int padding = (int) Math.ceil(size.getHeight() * 0.05f);

            /* Viewport is wider than paper -> use height, with padding, and calculate corresponding width */
            rWidth = (int) ((size.getHeight() - padding * 2) * ratio);
            rWidth = (int) ((size.getWidth() - rWidth) / 2.0);

            return new Rect(rWidth, padding, size.getWidth() - rWidth, size.getHeight() - padding);
        }
    }

    /**
     * Returns the buffer unchanged when no session exists; otherwise it returns the warped buffer
     * from the scanner. Reflection failures are rethrown wrapped in RuntimeException, and a closed
     * session (null handle) raises IllegalStateException.
     */
    public static ByteBuffer scanDocument(ByteBuffer buffer) {
        DocScannerSession session = DocScannerHelper.session;

        if(session == null)
            return buffer;

        /* Find the document corners */
        Object handle = session.handle;
        if(handle == null)
            throw new IllegalStateException("Session already closed");

        DocScannerApi api = session.bridge;
        Point[] points;
        try {
            // The Method lookup is cached on the bridge object, so reflection resolves it only on
            // the first scan.
            if(api.findDocumentJPEG == null)
                api.findDocumentJPEG = api.apiClass.getDeclaredMethod("findDocumentJPEG", Object.class, ByteBuffer.class);
            points = (Point[]) api.findDocumentJPEG.invoke(api.instance, handle, buffer);
        } catch (Exception err) {
            throw new RuntimeException(err);
        }

        /* Warp the document to a rectangular image */
        session = DocScannerHelper.session;
        // The static session and its handle are read again before warping, so a handle cleared
        // during detection raises IllegalStateException instead of being passed on.
        handle = session.handle;
        if(handle == null)
            throw new IllegalStateException("Session already closed");

        api = session.bridge;
        try {
            if(api.warpImageJPEG == null)
                api.warpImageJPEG = api.apiClass
                        .getDeclaredMethod("warpImageJPEG", Object.class, ByteBuffer.class, int.class, Point[].class);
            // The corner points found in the first step define the quadrilateral that is warped.
            buffer = (ByteBuffer) api.warpImageJPEG.invoke(api.instance, handle, buffer, 0, points);
        } catch (Exception err) {
            throw new RuntimeException(err);
        }

        return buffer;
    }

    public final void initScanner(FragmentActivity activity, CameraActionRunnable onSuccess) {
        // The class lock keeps concurrent callers from creating two executors or two loaders.
        synchronized (DocScannerHelper.class) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            if (loader == null) {
                loader = DocScannerLoader.load(activity);
            }
        }

        // With an existing session, onSuccess runs right away on the calling thread with no
        // compatibility check.
        if (session == null) {
            DocScannerLoader currentLoader = loader;

            // A loader without a context is treated as the scanner not being installed.
            if(currentLoader.context != null) {
                boolean compatible = true;

                if(currentLoader.apiClass != null && currentLoader.apiInstance != null) {
                    DocScannerApi api = currentLoader.api;
                    Class apiClass = api.apiClass;

                    if(apiClass != null && api.instance != null) {
                        try {
                            // The Field handles are cached on the bridge object, like the Method
                            // handles in scanDocument.
                            if(api.apiVersion == null)
                                api.apiVersion = apiClass.getDeclaredField("API_VERSION");
                            if(api.minApiVersion == null)
                                api.minApiVersion = api.apiClass.getDeclaredField("MIN_API_VERSION");

                            int apiVersion = api.apiVersion.getInt(null);
                            int minApiVersion = api.minApiVersion.getInt(null);

                            /* This client uses API version 1, which must be within the scanner's supported range */
                            if(1 > apiVersion || 1 < minApiVersion)
                                compatible = false;
                        } catch (Exception err) {
                            // A missing field or a failed read counts as incompatible rather than
                            // propagating.
                            compatible = false;
                        }
                    } else {
                        compatible = false;
                    }
                } else {
                    compatible = false;
                }

                if(compatible) {
                    // Only the compatible path runs onSuccess on the executor thread instead of
                    // the caller's thread.
                    executor.execute(new OwnerTask(12, onSuccess));
                } else {
                    // Both failure paths still run onSuccess, so the caller continues with the
                    // scanner marked unavailable.
                    loader = null;
                    state = 2;
                    available = false;

                    if(onSuccess != null) {
                        Log.e("DocScannerContainer", "DocScanner not compatible!");

                        onSuccess.run();
                    }
                }
            } else {
                loader = null;
                state = 2;
                available = false;

                if(onSuccess != null) {
                    Log.e("DocScannerContainer", "DocScanner not installed!");

                    onSuccess.run();
                }
            }
        } else {
            if(onSuccess != null) {
                onSuccess.run();
            }
        }
    }

}
