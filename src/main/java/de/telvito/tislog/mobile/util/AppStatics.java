/*
 * Global static state and helpers shared across plugins. runOn posts a task to a handler, and run
 * executes it, turning any Exception into a rejection of the call. The ANR fields link the
 * detector thread with the main thread. The logcat helpers start logcat processes, and
 * choosePreviewSize picks a camera preview size.
 */
package de.telvito.tislog.mobile.util;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Display;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;


import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's shared statics: running plugin tasks, the ANR detector's state and the logcat writers.
 */
public final class AppStatics {

    private static final String TAG = "AppStatics";

    /** Run when the main thread misses a tick of the ANR detector. */
    public static ThrowingTask anrReport;
    /** The ANR detector thread; set once it is started. */
    public static Thread anrThread;
    /** The main thread's handler the detector posts its ticks to. */
    public static Handler mainHandler;
    /** Set by the tick on the main thread, cleared by the detector before each tick. */
    public static volatile boolean anrTicked;

    /** Runs the task on the handler's thread; a throw rejects the call. */
    public static void runOn(PluginCall call, Handler handler, ThrowingTask task) {
        // runOn returns before the task runs, and any rejection happens on the handler's thread.
        handler.post(() -> run(call, task));
    }

    /** Runs the task now; a throw rejects the call, with the code of a PluginException. */
    public static void run(PluginCall call, ThrowingTask task) {
        try {
            task.execute();
        } catch (PluginException ex) {
            // A PluginException supplies its own code, while any other Exception is rejected with
            // a null code. Errors are not caught.
            call.reject(ex.getMessage(), ex.code, ex);
        } catch (Exception ex) {
            call.reject(ex.getMessage(), null, ex);
        }
    }

    /** A one-line text of the throwable. */
    public static String describe(Throwable throwable) {
        return throwable.toString();
    }

    /** The details of a throwable for a report. */
    public static JSObject exceptionDetails(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // Printing into a StringWriter gives the full trace, causes included, as one string.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        JSObject details = new JSObject();
        details.put("exception", throwable.getClass().getName());
        details.put("message", throwable.getMessage());
        details.put("stackTrace", stackTrace.toString());
        return details;
    }

    /** Dumps the log once into the file; a failure is logged. */
    public static void dumpLogcat(File file) {
        try {
            // With -d, logcat dumps the current buffer and exits, so waitFor returns. -f writes
            // the output to the file.
            Process process = new ProcessBuilder("logcat", "-d", "-f", file.getAbsolutePath()).redirectErrorStream(true).start();
            process.waitFor();
        } catch (Exception ex) {
            Log.e(TAG, "dumpLogcat(): Failed to write logcat to " + file, ex);
        }
    }

    /** Starts a background logcat writer that appends to the file. */
    public static void startLogcatWriter(File file) throws java.io.IOException {
        // Without -d, logcat keeps running and appending. The Process is not kept, so nothing here
        // stops it.
        new ProcessBuilder("logcat", "-f", file.getAbsolutePath()).redirectErrorStream(true).start();
    }

    /**
     * The preview size for a view of w x h (in sensor orientation): of the camera's SurfaceTexture sizes
     * within the display and 1920x1080, the one whose aspect is closest to w:h; a tie goes to the larger.
     */
    public static Size choosePreviewSize(CameraCharacteristics characteristics, Display display, int w, int h) {
        int maxWidth = 1920;
        int maxHeight = 1080;
        if (display != null) {
            Point displaySize = new Point();
            display.getRealSize(displaySize);
            // The caps follow the display's long and short sides. For example, a 1080x2400 display
            // keeps 1920 by 1080, and a 720x1280 display gives 1280 by 720.
            maxWidth = Math.min(maxWidth, Math.max(displaySize.x, displaySize.y));
            maxHeight = Math.min(maxHeight, Math.min(displaySize.x, displaySize.y));
        }
        Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
        double aspect = w / (double) h;
        Size best = null;
        double bestDelta = Double.MAX_VALUE;
        for (Size size : sizes) {
            if (size.getWidth() > maxWidth || size.getHeight() > maxHeight) {
                continue;
            }
            // For example, for w 1920 and h 1080 (about 1.778), 1280x720 has delta 0 and 1440x1080
            // has about 0.444. If 1920x1080 also fits, it ties with 1280x720 and wins by area.
            double delta = Math.abs(size.getWidth() / (double) size.getHeight() - aspect);
            if (best == null || delta < bestDelta
                    || (delta == bestDelta && (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight())) {
                best = size;
                bestDelta = delta;
            }
        }
        // If no size fits within the caps, the first reported size is used as it is.
        return best != null ? best : sizes[0];
    }
}
