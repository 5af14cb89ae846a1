/*
 * Uncaught-exception handler that queues a crash report, writes logcat and, when OutOfMemoryError
 * is in the cause chain, a heap dump to the external cache. It then exits the process only if the
 * crashing thread is the main thread.
 */
package de.telvito.tislog.mobile.app;

import android.os.Debug;
import android.os.Looper;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.util.AppStatics;

import java.io.File;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    public final Application app;

    public CrashReportHandler(Application app) {
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        //Create crash report
        JSObject report = AppStatics.exceptionDetails(throwable);
        report.put("threadName", thread.getName());
        report.put("threadId", thread.getId());
        // The report carries the exception details plus the thread name and id; it is only queued
        // here, and is flushed only in the main-thread path below.
        ReportingDispatcher.enqueueReport(4, "software", "android/Application", "uncaughtException", "Uncaught exception on thread " + thread.getName() + ": " + throwable.getMessage(), report);

        //Dump additional crash diagnostics
        File externalCacheDir = app.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, in which case
        // logcat and heap dumps are skipped.
        if (null != externalCacheDir) {

            //Dump current log messages
            AppStatics.dumpLogcat(new File(externalCacheDir, "uncaught-exception-logcat.txt"));

            //If exception has OutOfMemoryError on its stack trace, dump the heap for later analysis
            Throwable ex = throwable;
            boolean causedByOutOfMemory = false;
            // Walks the getCause chain, for example a RuntimeException caused by an
            // OutOfMemoryError sets the flag on the second step.
            while (null != ex) {
                if (ex instanceof OutOfMemoryError) {
                    causedByOutOfMemory = true;
                    break;
                }
                else {
                    ex = ex.getCause();
                }
            }

            //Dump the heap
            if (causedByOutOfMemory) {
                File heapDumpFile = new File(externalCacheDir, "out-of-memory.hprof");
                // Any earlier dump is deleted first, so only the latest one is kept.
                if (heapDumpFile.exists()) {
                    try {
                        heapDumpFile.delete();
                    } catch (Throwable e) {
                    }
                }
                try {
                    Debug.dumpHprofData(heapDumpFile.getAbsolutePath());
                } catch (Throwable e) {
                }
            }
        }

        //Exit when the main thread crashed
        if (thread.equals(Looper.getMainLooper().getThread())) {
            ReportingDispatcher.flush();
            System.exit(2);
        }
    }
}
