package de.telvito.tislog.mobile.app;

import android.os.Debug;
import android.os.Looper;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

import java.io.File;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    public final Application app;

    public CrashReportHandler(Application app) {
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable throwable) {
        //Create crash report
        JSObject report = com.google.android.gms.common.wrappers.a.S(throwable);
        report.put("threadName", t.getName());
        report.put("threadId", t.getId());
        ReportingDispatcher.enqueueReport(4, "software", "android/Application", "uncaughtException", "Uncaught exception on thread " + t.getName() + ": " + throwable.getMessage(), report);

        //Dump additional crash diagnostics
        File externalCacheDir = app.getExternalCacheDir();
        if (null != externalCacheDir) {

            //Dump current log messages
            com.google.android.gms.common.wrappers.a.b1(new File(externalCacheDir, "uncaught-exception-logcat.txt"));

            //If exception has OutOfMemoryError on its stack trace, dump the heap for later analysis
            Throwable ex = throwable;
            boolean cause_OutOfMemoryError = false;
            while (null != ex) {
                if (ex instanceof OutOfMemoryError) {
                    cause_OutOfMemoryError = true;
                    break;
                }
                else {
                    ex = ex.getCause();
                }
            }

            //Dump the heap
            if (cause_OutOfMemoryError) {
                File heapDumpFile = new File(externalCacheDir, "out-of-memory.hprof");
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
        if (t.equals(Looper.getMainLooper().getThread())) {
            ReportingDispatcher.flush();
            System.exit(2);
        }
    }
}
